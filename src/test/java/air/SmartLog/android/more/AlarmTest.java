/*
 * Tests alarms through the alarm content provider, AlarmReceiver and the shadow AlarmManager. It
 * covers saving and deleting from the screens, a weekly alarm firing, re-arming at boot, and
 * snooze. Rows are created either on the edit screen or directly through the content resolver with
 * insert. The idx helper reads which row a scheduled alarm belongs to from the idx extra of its
 * PendingIntent. Broadcasts and clicks finish their work on the main looper, so idle runs before
 * each check.
 */
package air.SmartLog.android.more;

import static air.SmartLog.android.more.MoreSettingsTest.more;
import static air.SmartLog.android.more.MoreSettingsTest.openFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.AlarmDialogActivity;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.provider.SmartlogMetaData;
import air.SmartLog.android.receiver.AlarmReceiver;
import air.SmartLog.android.util.Util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The permission_check preference is set before any activity is built in these tests.
		Util.setPreference(app, "permission_check", true);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** an alarm row as AlarmEditFragment stores it, every day of the week */
	private int insert(String name, boolean weekly, boolean alive, int snooze) {
		// Returns the new row's id, parsed from the URI the provider hands back. Every row rings
		// at 7:30, and the dayofweek columns are numbered 1 to 7.
		ContentValues values = new ContentValues();
		values.put("createtime", System.currentTimeMillis() / 1000);
		values.put("hour", 7);
		values.put("minute", 30);
		values.put("event", 1);
		values.put("event_name", "Before breakfast");
		values.put("name", name);
		values.put("vibrate", "Y");
		values.put("snooze", snooze);
		values.put("weekly", weekly ? "Y" : "N");
		for (int i = 1; i <= 7; i++) values.put("dayofweek" + i, "Y");
		values.put("alive", alive ? "Y" : "N");
		return (int) ContentUris.parseId(app.getContentResolver().insert(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, values));
	}

	/**
	 * FLAG_UPDATE_CURRENT as Android does it: the PendingIntent handed back carries the new intent's extras only. Robolectric
	 * 4.18.1 clears a copy of the old extras and merges the new ones in, so a 'snooze' extra would never go.
	 */
	@Implements(PendingIntent.class)
	public static class ReplacingPendingIntent extends ShadowPendingIntent {
		@Implementation
		protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
			// The shadow's own lookup runs first, so a repeated request for the same alarm gets
			// the same PendingIntent object. With FLAG_UPDATE_CURRENT, its saved intent then takes
			// the new intent's extras in place of the old ones.
			PendingIntent current = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
			if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) shadowOf(current).getSavedIntent().replaceExtras(intent);
			return current;
		}
	}

	private static int idx(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Fails if the alarm targets anything other than AlarmReceiver, and yields 0 when the
		// intent has no idx extra.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra("idx", 0);
	}

	/** New alarm saved on the edit screen (More, personal settings, alarms): listed and armed for its next time; opened from the list and deleted: the alarm is cancelled. */
	@Test
	public void savedAlarmIsListedAndScheduledAndDeletingCancelsIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The inner call opens personal settings and returns that screen, and the outer call
		// presses its alarm button.
		openFrom(main, openFrom(main, more(main), R.id.btn_userinfo), R.id.btn_alarm);
		assertEquals(View.VISIBLE, main.getCurrentFragment().getView().findViewById(R.id.txt_nodata).getVisibility());

		main.getCurrentFragment().getView().findViewById(R.id.btn_new).performClick();
		View edit = main.getCurrentFragment().getView();
		((EditText) edit.findViewById(R.id.edt_name)).setText("Morning");
		// One day button is pressed, and the checks below expect a weekly alarm with index 1 of
		// dayofweek set and index 0 unset.
		edit.findViewById(R.id.btn_day1).performClick();
		edit.findViewById(R.id.btn_save).performClick();
		idle();

		ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.list_alarm);
		assertEquals(1, list.getAdapter().getCount());
		AlarmData saved = (AlarmData) list.getAdapter().getItem(0);
		assertEquals("Morning", saved.name);
		assertTrue(saved.weekly && saved.dayofweek[1] && !saved.dayofweek[0]);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(saved._idx, idx(scheduled.get(0)));
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(scheduled.get(0).triggerAtTime);
		// Compares minutes of the day, hour times 60 plus minute. The two checks below require the
		// next occurrence within 24 hours: an alarm for 7:30 saved at 8:00 triggers at 7:30 the
		// next day.
		assertEquals(saved.hour * 60 + saved.minute, trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
		assertTrue(trigger.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(trigger.getTimeInMillis() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

		shadowOf(list).performItemClick(0);
		main.getCurrentFragment().getView().findViewById(R.id.btn_delete).performClick();
		idle();
		// Deleting asks for confirmation in an alert dialog, and only its positive button cancels
		// the alarm.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(View.VISIBLE, main.getCurrentFragment().getView().findViewById(R.id.txt_nodata).getVisibility());
	}

	/**
	 * A weekly alarm fires: the notification is posted, the dialog shown over the app returns to it with 'refresh', and the alarm is armed again.
	 * One with snooze firing on a day it is not set for posts nothing and is armed again too.
	 */
	@Test
	public void firingWeeklyAlarmNotifiesAndRearms() {
		Robolectric.buildActivity(MainActivity.class).setup();
		int idx = insert("Pills", true, true, 0);
		// The row id travels as the idx extra, the same way a scheduled alarm's intent carries it.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("idx", idx));
		idle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Pills", shadowOf(posted.get(0)).getContentTitle());
		// After firing, exactly one alarm is scheduled, and it is the same row armed again.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(idx, idx(alarms.getScheduledAlarms().get(0)));

		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The intent the receiver started is replayed into a real AlarmDialogActivity so that its
		// cancel button can be pressed.
		AlarmDialogActivity shown = Robolectric.buildActivity(AlarmDialogActivity.class, dialog).setup().get();
		shown.findViewById(R.id.btn_cancel).performClick();
		Intent back = shadowOf(shown).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("refresh", false));

		int offToday = insert("Walk", true, true, 10);
		ContentValues today = new ContentValues();
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the column
		// numbers, so on a Wednesday only dayofweek4 is set to N.
		today.put("dayofweek" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "N");
		app.getContentResolver().update(ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, offToday), today, null, null);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("idx", offToday));
		idle();
		// The count is still one, so the Walk alarm posted nothing on its day off.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
		// Two alarms are scheduled: Pills again and Walk again.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> idx(alarm) == offToday));
	}

	/** After boot the living alarms are armed again (weekly ones repeating), the ended ones are not. */
	@Test
	public void bootRearmsLivingAlarms() {
		int weekly = insert("", true, true, 0);
		int once = insert("", false, true, 0);
		// Three rows are created: a live weekly alarm, a live one-time alarm, and an ended
		// one-time alarm that must stay unscheduled.
		insert("", false, false, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			// The weekly alarm repeats with a one-day interval, and the one-time alarm has
			// interval 0.
			assertEquals(idx(alarm) == weekly ? AlarmManager.INTERVAL_DAY : 0, alarm.interval);
			assertTrue(idx(alarm) == weekly || idx(alarm) == once);
		}
		// The two scheduled alarms belong to different rows, so neither row was scheduled twice.
		assertFalse(idx(scheduled.get(0)) == idx(scheduled.get(1)));
	}

	/**
	 * An alarm with snooze, armed at boot, rings and arms its snooze; the snooze rings once more as a snooze: a one-time
	 * alarm then arms nothing more, a weekly one is armed again for its next time, and then rings as the alarm, arming its snooze again.
	 */
	@Test
	@Config(shadows = ReplacingPendingIntent.class)
	public void snoozeRingsAsSnooze() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same scenario runs first for a one-time alarm and then for a weekly one. Each pass
		// deletes its row at the end.
		for (boolean weekly : new boolean[] { false, true }) {
			int idx = insert("Pills", weekly, true, 10);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			// After boot the only scheduled alarm is the alarm itself. Firing it rings and leaves
			// exactly one scheduled alarm, which is the snooze.
			alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
			idle();
			ShadowAlarmManager.ScheduledAlarm snooze = alarms.getScheduledAlarms().get(0);
			assertEquals(1, alarms.getScheduledAlarms().size());
			// A snooze of 10 minutes must trigger after now plus 9 minutes and no later than now
			// plus 10 minutes. The minute of slack covers the time that passes between arming and
			// this check.
			assertTrue(snooze.triggerAtTime > System.currentTimeMillis() + 9 * 60000);
			assertTrue(snooze.triggerAtTime <= System.currentTimeMillis() + 10 * 60000);
			// Clears the notifications so that the count below includes only the snooze ring.
			notifications.cancelAll();

			alarms.fireAlarm(snooze);
			idle();
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());
			if (weekly) {
				assertEquals(1, alarms.getScheduledAlarms().size());
				Calendar trigger = Calendar.getInstance();
				trigger.setTimeInMillis(alarms.getScheduledAlarms().get(0).triggerAtTime);
				// The weekly alarm is re-armed for 7:30, the hour and minute that insert stores.
				assertEquals(7 * 60 + 30, trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
				alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
				idle();
				assertEquals(2, shadowOf(notifications).getAllNotifications().size());
				// Ringing as the alarm again arms a snooze within 10 minutes, not the next day's
				// 7:30.
				assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime <= System.currentTimeMillis() + 10 * 60000);
			} else {
				assertTrue(alarms.getScheduledAlarms().isEmpty());
			}
			app.getContentResolver().delete(ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, idx), null, null);
		}
	}
}
