/*
 * Drives MainActivity under Robolectric against a PushServer started for each test, checking
 * sharing, received readings, incoming pushes and the news list through the screens themselves.
 * One device plays several phones: phone() swaps the FCM token and the stored client id,
 * createId() registers a nickname on the setup screen, and receive() hands data the server pushed
 * to a token to FCMMessagingService with a chosen activity in front. befriend() chains these into
 * a request and its acceptance, which the friend and reading tests build on. Background work is
 * waited for with await(), which polls while draining the main looper.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.FCMMessagingService;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.MoreFragment;
import air.SmartLog.android.PushDialogActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.http.ApacheHttpTestRunner;
import air.SmartLog.android.util.Util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import push.PushServer;

/** Sharing readings with friends and the news, against the local replacement of the push server. */
@RunWith(ApacheHttpTestRunner.class)
public class PushTest {
	/**
	 * Created in setUp and stopped in tearDown, so pushes and news from one test do not carry over
	 * into the next.
	 */
	PushServer server;
	/**
	 * Preferences written here through Util are what phone() and createId() change to switch which
	 * phone the device acts as.
	 */
	Application app = RuntimeEnvironment.getApplication();
	MainActivity main;
	/**
	 * Client ids returned by createId inside befriend(); they stay null in tests that do not call
	 * it.
	 */
	String kim, lee;

	@Before
	public void setUp() throws Exception {
		server = new PushServer().start();
		// setup() takes the activity through create, start and resume before any helper looks for
		// its current fragment.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls done every 20 ms for up to 15 s and fails with "timed out" after that. The main looper
	 * is idled between polls so posted callbacks and results handed back from background work can
	 * run. The condition is checked before the first idle, so one that already holds returns at
	 * once without running the looper.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	View open(BaseContainerFragment fragment) {
		main.switchContent(fragment);
		return main.getCurrentFragment().getView();
	}

	/**
	 * Resets the toast record first, so a toast from an earlier step cannot end the wait; after
	 * the click it waits for any toast and returns the latest one.
	 */
	String clickForToast(View button) throws Exception {
		ShadowToast.reset();
		button.performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** This phone becomes the one with token, and id's preferences. */
	void phone(String token, String id) {
		FirebaseInstanceId.setToken(token);
		Util.setPreference(app, "push_clientid", id);
		// Push is forced on so incoming messages are handled as for a phone with push enabled; the
		// notification test turns it off to show the opposite.
		Util.setPreference(app, "push_on", true);
	}

	/** An id made on the setup screen: More, push (with this phone's FCM token), push turned on, setup. */
	String createId(String token, String nickname) throws Exception {
		// Checked before leaving the screen: if the setup screen was showing, its refresh (see the
		// next line) must finish before the preferences change under it.
		boolean listing = main.getCurrentFragment() instanceof PushSetupFragment;
		View more = MoreSettingsTest.more(main);	// the screens left, of the phone before, refresh as they go
		// The toast marks the end of that refresh, so nothing from the screen left behind lands
		// after the id is reset below.
		if (listing) await(() -> app.getString(R.string.NODATA_FRIENDS).equals(ShadowToast.getTextOfLatestToast()));
		phone(token, "");
		// Turned off so the btn_pushon click below is what switches push on, as a user would on
		// this screen.
		Util.setPreference(app, "push_on", false);
		View push = MoreSettingsTest.openFrom(main, more, R.id.btn_push);
		push.findViewById(R.id.btn_pushon).performClick();
		push.findViewById(R.id.btn_setup_push).performClick();
		View setup = main.getCurrentFragment().getView();
		((EditText) setup.findViewById(R.id.edt_nickname)).setText(nickname);
		// The request registers the nickname with the server; once its toast arrives the new id is
		// read back from push_clientid.
		assertEquals(app.getString(R.string.ValidationWarningPopup_24), clickForToast(setup.findViewById(R.id.btn_request)));
		return Util.getPreference(app, "push_clientid");
	}

	/** FCM hands data to this phone; it is in front when top names an activity of the app. */
	void receive(Map<String, String> data, ComponentName top) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		// With top null the task list stays empty, so the service finds no activity of the app in
		// front and treats the app as in the background.
		if (top != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top;
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		// Cleared so that getNextStartedActivity afterwards returns only what this message
		// started, or null if it started nothing.
		shadowOf(app).clearNextStartedActivities();
		// A fresh service per message, created through its lifecycle; onMessageReceived is then
		// called directly with a message built from the data map.
		FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).create().get();
		fcm.onMessageReceived(new RemoteMessage.Builder("push.example").setData(data).build());
	}

	/** Lee asks Kim to share; Kim, in the app, accepts in the push dialog. */
	void befriend() throws Exception {
		// Both ids are made on this one device; after the second call the preferences belong to
		// the second phone and its setup screen is still showing.
		kim = createId("token-kim", "Kim");
		lee = createId("token-lee", "Lee");
		View setup = main.getCurrentFragment().getView();
		((EditText) setup.findViewById(R.id.edt_id2)).setText(kim);
		// The second id asks the first to share; the toast confirms the request was sent.
		assertEquals(app.getString(R.string.PUSH_MSG05), clickForToast(setup.findViewById(R.id.btn_request_share)));

		// Switches to the first phone before handling the first push the server sent to its token,
		// which is that request.
		phone("token-kim", kim);
		// MainActivity as the top activity makes the service see the app in front, so it starts
		// PushDialogActivity rather than posting a notification.
		receive(server.pushesTo("token-kim").get(0), new ComponentName(app, MainActivity.class));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialogActivity.class.getName(), started.getComponent().getClassName());
		// Built from the very intent the service started, so the dialog reads the same extras,
		// including the sender's nickname and id.
		PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, started).setup().get();
		assertEquals(app.getString(R.string.PUSH_ALERTMSG, "Lee(" + lee + ")"),
				((TextView) dialog.findViewById(R.id.text_push_content)).getText().toString());
		assertEquals(app.getString(R.string.PUSH_MSG02), clickForToast(dialog.findViewById(R.id.btn_confirm)));
		// Confirming both toasts and finishes the dialog.
		assertTrue(dialog.isFinishing());
	}

	/**
	 * Opens a fresh setup screen, waits for its friend list to load from the server and returns
	 * the first row's label, in the form nickname(id).
	 */
	String friends() throws Exception {
		View setup = open(new PushSetupFragment());
		final LinearLayout list = (LinearLayout) setup.findViewById(R.id.layout_friendlist);
		await(() -> list.getChildCount() > 0);
		return ((TextView) list.findViewById(R.id.txt_friend)).getText().toString();
	}

	@Test
	public void twoIdsBecomeFriendsByRequestAndAccept() throws Exception {
		FirebaseInstanceId.setToken(null);	// a phone without FCM
		// Without a token the push button only raises a toast and the More screen stays current.
		assertEquals(app.getString(R.string.now_supported_push), clickForToast(MoreSettingsTest.more(main).findViewById(R.id.btn_push)));
		assertTrue(main.getCurrentFragment() instanceof MoreFragment);

		befriend();
		assertEquals("Lee(" + lee + ")", friends());
		// Seen from the second phone the friendship shows the other way round, so the server holds
		// it for both ids.
		phone("token-lee", lee);
		assertEquals("Kim(" + kim + ")", friends());

		View setup = main.getCurrentFragment().getView();
		((EditText) setup.findViewById(R.id.edt_id2)).setText(kim);
		// These three requests go to the existing friend, to this phone's own id and to an id no
		// one has, each refused with its own message.
		assertEquals(app.getString(R.string.PUSH_MSG15), clickForToast(setup.findViewById(R.id.btn_request_share)));
		((EditText) setup.findViewById(R.id.edt_id2)).setText(lee);
		assertEquals(app.getString(R.string.PUSH_MSG16), clickForToast(setup.findViewById(R.id.btn_request_share)));
		((EditText) setup.findViewById(R.id.edt_id2)).setText("999");
		assertEquals(app.getString(R.string.PUSH_MSG12), clickForToast(setup.findViewById(R.id.btn_request_share)));

		// Lee stops sharing with Kim: the row goes, and a new request may be sent
		LinearLayout list = (LinearLayout) setup.findViewById(R.id.layout_friendlist);
		// The friend list has a single row, so the first delete button found is that row's.
		list.findViewById(R.id.btn_delete).performClick();
		// Idling lets the confirmation AlertDialog show before its positive button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.PUSH_MSG07), clickForToast(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)));
		// By the time the toast appears the row is gone, and the same id can be asked again.
		assertEquals(0, list.getChildCount());
		((EditText) setup.findViewById(R.id.edt_id2)).setText(kim);
		assertEquals(app.getString(R.string.PUSH_MSG05), clickForToast(setup.findViewById(R.id.btn_request_share)));
	}

	/** Lee's new reading, saved in the Input tab, and a meter's, are pushed to Kim and land in Kim's received list; 100 a day. */
	@Test
	public void aNewReadingReachesTheFriendsReceivedList() throws Exception {
		befriend();
		// From here the second phone sends its readings to the first.
		phone("token-lee", lee);
		// A reading saved in the Input tab is pushed once, taking push_count from 0 to 1.
		save("123");
		assertEquals(1, Util.getPreferenceInt(app, "push_count", 0));
		// Set to 98 so that the three readings below meet the limit of 100 after two pushes.
		Util.setPreference(app, "push_count", 98);
		ArrayList<GlucoseData> download = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {	// oldest first; the newest two are pushed
			GlucoseData reading = new GlucoseData();
			reading._glucose_data = 100 + i;
			// Seconds, a minute apart, so the three readings are distinct and ordered oldest
			// first.
			reading._createdate = 1700000000 + i * 60;
			download.add(reading);
		}
		((SmartlogApp) app).shareAndSyncList(download, false);
		// Two pushes took the count from 98 to 100; the oldest reading of the three was not sent.
		assertEquals(100, Util.getPreferenceInt(app, "push_count", 0));
		GlucoseDataEx over = new GlucoseDataEx();
		over._glucose_data = 140;
		((SmartlogApp) app).shareAndSyncData(over, "140mg/dL");
		// At the limit this reading is not pushed either and the count stays at 100.
		assertEquals(100, Util.getPreferenceInt(app, "push_count", 0));
		await(() -> server.pushesTo("token-kim").size() == 4);	// the request, 123, 103, 102

		phone("token-kim", kim);
		main.findViewById(R.id.tab1).performClick();
		for (int i = 0; i < 2; i++) {	// the second time the server's queue is empty: the list is the one stored
			// A new PushListFragment on each pass, so the second pass loads its list again instead
			// of reusing the first one's.
			final ListView list = (ListView) open(new PushListFragment()).findViewById(R.id.list_push);
			// Four rows: row 0 is checked for the sender's label, rows 1 to 3 for the readings.
			await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
			assertEquals("Lee(" + lee + ")", text(list, 0, R.id.txt_friend));
			String rows = "";
			// The regex drops everything up to the last space, so a row ending "… 123mg/dL"
			// becomes "123mg/dL"; contains() is used because the order of the rows is not
			// asserted.
			for (int row = 1; row < 4; row++) rows += text(list, row, R.id.txt_contents).replaceAll(".* ", "") + ";";
			assertTrue(rows, rows.contains("123mg/dL;") && rows.contains("103mg/dL;") && rows.contains("102mg/dL;"));
		}
		// with no network the list is the one stored, and its spinner goes
		await(() -> !ShadowDialog.getLatestDialog().isShowing());	// the server has answered the last request
		// With no active network the list below must come from what was stored on the two passes
		// above.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = (ListView) open(new PushListFragment()).findViewById(R.id.list_push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Types the value on the Input tab, saves, and presses yes on the AlertDialog the save raises;
	 * each idle lets the dialog appear and then the save's work run.
	 */
	void save(String glucose) {
		main.findViewById(R.id.tab2).performClick();
		View input = main.getCurrentFragment().getView();
		((EditText) input.findViewById(R.id.edt_glucose)).setText(glucose);
		input.findViewById(R.id.txt_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the row view fresh from the adapter, so rows the ListView has not laid out can still
	 * be read.
	 */
	static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** A push to Kim: with the app in front, the dialog; else a notification that opens MainActivity with the push. */
	@Test
	public void aPushOpensTheDialogOrPostsTheNotification() throws Exception {
		// A bare id and token are enough here: handling a message needs no friendship.
		phone("token-kim", "100001");
		Map<String, String> reading = Collections.singletonMap("glucose", "98mg/dL");
		receive(reading, new ComponentName(app, MainActivity.class));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The default true makes this fail if the extra is missing, so a reading must arrive with
		// isPushReqFriend present and false.
		assertFalse(dialog.getBooleanExtra("isPushReqFriend", true));

		// Another app on top: nothing is started, and a notification is posted instead.
		receive(reading, new ComponentName("com.other.app", "com.other.app.Main"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id the service posts it under.
		Notification n = shadowOf(nm).getNotification(4097);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		// The intent's msg extra ends with a line break followed by the reading's glucose value.
		assertTrue(opens.getStringExtra("msg").endsWith("\n98mg/dL"));

		Util.setPreference(app, "push_on", false);
		// Cleared first so the count below reflects only this message; with push off, nothing is
		// posted even with no app in front.
		nm.cancelAll();
		receive(reading, null);
		assertEquals(0, shadowOf(nm).size());
	}

	/** The More tab's badge shows while the server has news not read; the news list shows them, newest first. */
	@Test
	public void theNewsListShowsTheServersItemsAndClearsTheBadge() throws Exception {
		// Two news items, the second added last; the list shows it first.
		server.news("Clinic hours change in May");
		server.news("http://news.example/2");
		View more = MoreSettingsTest.more(main);
		final View badge = more.findViewById(R.id.img_new2);
		// The badge shows once the More screen has learned from the server that there is news not
		// yet read.
		await(() -> badge.getVisibility() == View.VISIBLE);

		View news = MoreSettingsTest.openFrom(main, more, R.id.btn_notice);
		final ListView list = (ListView) news.findViewById(R.id.list_news);
		await(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("http://news.example/2", text(list, 0, R.id.txt_contents));
		assertEquals("Clinic hours change in May", text(list, 1, R.id.txt_contents));

		// Going back after the news list has been shown hides the badge.
		news.findViewById(R.id.btn_back).performClick();
		await(() -> badge.getVisibility() == View.GONE);
	}
}
