/*
 * Handles an alarm broadcast that carries a row index and an optional snooze flag. It loads that
 * alarm row from the content provider and then decides whether to show a notification, mark the
 * row inactive, schedule a snooze broadcast back to this receiver, or schedule the next daily
 * trigger. Snooze and next-day broadcasts both target this receiver with the alarm index as the
 * PendingIntent request code. So with FLAG_UPDATE_CURRENT, a later schedule for the same alarm
 * replaces an earlier pending one. On Android O and later each notification gets a newly created
 * channel, and the previous channel, whose id is kept in a preference, is deleted.
 */
package air.SmartLog.android.receiver;

import air.SmartLog.android.AlarmDialogActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.ble.GlucoseBleService;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.provider.SmartlogMetaData;
import air.SmartLog.android.util.Util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sender supplies "idx" (default 0) and "snooze" (default false) as extras.
        Bundle extra = intent.getExtras();
        Util.log("AlarmReceiver.onReceive(): " + (extra!=null? extra.toString():""));
        int idx = extra.getInt("idx", 0);
        boolean isSnooze = extra.getBoolean("snooze", false);
        // Null when no row matches or the query throws; in that case nothing is shown or
        // scheduled.
        AlarmData alarm = queryAlarm(context, idx);
        if (alarm == null) {
            return;
        }
        // A non-empty user name wins over event_name. If name is empty and event_name is null, the
        // title falls back to "Smartlog Alarm" below.
        String name = alarm.name != null && alarm.name.length() > 0 ? alarm.name : alarm.event_name;
        // A snoozed firing notifies without checking the day of week, the alive flag or the
        // expiry. Weekly alarms then get their next daily trigger here, because that step was
        // skipped when the snooze was scheduled.
        if (isSnooze) {
            showNotification(context, name!= null ? name : "Smartlog Alarm", alarm.sound, alarm.vibrate);
            if (alarm.weekly) {
                // set alarm tomorrow
                setReminder(context, alarm);
            }
        } else {
            Calendar calToday = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so dayofweek[0] (column
            // dayofweek1) is Sunday. For example, Wednesday = 4 maps to index 3.
            if (alarm.dayofweek[calToday.get(Calendar.DAY_OF_WEEK)-1]) {
                if (alarm.weekly) {
                    showNotification(context, name!= null ? name : "Smartlog Alarm", alarm.sound, alarm.vibrate);
                } else {
                    // One-shot alarms expire seven days after createtime. Createtime is stored in
                    // seconds and widened to a long before the multiply, so 1,000,000,000 s
                    // becomes 1,000,000,000,000 ms without int overflow.
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(alarm.createtime * 1000l);
                    date.add(Calendar.DAY_OF_MONTH, 7);
                    // An expired one-shot alarm is deactivated silently, with no notification and
                    // no snooze.
                    if (calToday.after(date)) {
                        inActivateAlarm(context, idx);
                        return;
                    }
                    showNotification(context, name!= null ? name : "Smartlog Alarm", alarm.sound, alarm.vibrate);
                    // A one-shot alarm is deactivated after it fires once. A snooze scheduled next
                    // still fires, because the snooze branch ignores the alive flag.
                    inActivateAlarm(context, idx);
                }
                if (alarm.snooze>0) {
                    snooze(context, idx, alarm.snooze);
                }
            }
            // A weekly alarm rolls forward a day only when no snooze was scheduled. The snooze and
            // the next-day trigger share one PendingIntent, so scheduling both would let the
            // second replace the first. On non-matching days weekly alarms still roll forward
            // daily, while one-shot alarms get nothing scheduled.
            if ((alarm.snooze<=0 || !alarm.dayofweek[calToday.get(Calendar.DAY_OF_WEEK)-1]) && alarm.weekly) {
                // set alarm tomorrow
                setReminder(context, alarm);
            }
        }
    }

    private void showNotification(Context context, String name, String uriSound, boolean vibrate) {
        Intent i = new Intent(context, AlarmDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("name", name);
        try {
            // The dialog opens directly only while the BLE service flags the app as in the
            // foreground. Any startActivity failure is swallowed, so the notification is still
            // posted.
            if (GlucoseBleService._isActivityForeground) {
                context.startActivity(i);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // A random id seeded from the current time is used both as the notification id and as the
        // PendingIntent request code. Successive alarms therefore normally keep separate
        // notifications and separate content intents.
        int notifyId = Math.abs(new Random(System.currentTimeMillis()).nextInt());
        PendingIntent pi = PendingIntent.getActivity(context, notifyId, i, PendingIntent.FLAG_MUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pi)
                .setContentTitle(name)
                .setContentText(name)
                .setSmallIcon(R.drawable.ic_launcher)
                .setNumber(0)
                .setAutoCancel(true);
        // This first build is what gets posted below Android O; the O path rebuilds after
        // attaching the channel.
        Notification notification = builder.build();

        // On O and later, sound and vibration come from the channel, and an app cannot change
        // those channel settings once it is created. Hence each call creates a new channel, with
        // the current time to the second as its id.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            NotificationChannel nc = new NotificationChannel(channelId, "alarm", NotificationManager.IMPORTANCE_DEFAULT);
            nc.setDescription("alarm notification channel");
            nc.enableLights(true);
            nc.setShowBadge(false);
            if (vibrate) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                nc.enableVibration(true);
                nc.setVibrationPattern(new long[]{100, 250, 100, 500});
                // The custom sound is applied whether or not vibration is on; only the vibration
                // settings differ between the branches.
                if (uriSound != null) {
                    nc.setSound(
                            Uri.parse(uriSound),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                    );
                }
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
                nc.enableVibration(false);
                if (uriSound != null) {
                    nc.setSound(
                            Uri.parse(uriSound),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                    );
                }
            }
            nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // a fresh channel per alarm; the previous one is removed
            notificationManager.deleteNotificationChannel(Util.getPreference(context, "PREF_ALARM_NOTIFICATION_CHANNEL_LAST_ID"));
            notificationManager.createNotificationChannel(nc);
            builder.setChannelId(channelId);
            notification = builder.build();
            // Remembering this id lets the next notification delete this channel before creating
            // its own.
            Util.setPreference(context, "PREF_ALARM_NOTIFICATION_CHANNEL_LAST_ID", channelId);
        } else {
            // Below O, vibration replaces sound entirely. Without vibration, the custom sound is
            // used if one is set, otherwise the default sound.
            if (vibrate) {
                notification.vibrate = new long[]{100, 250, 100, 500};
            } else {
                if (uriSound != null) {
                    notification.sound = Uri.parse(uriSound);
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }
        try {
            // Tag "alarm" plus the random id identify the notification. Failures are only logged.
            notificationManager.notify("alarm", notifyId, notification);
        } catch (Exception e) {
            Util.log(e.toString());
        }
    }

    /**
     * Schedules a single inexact wakeup broadcast `snooze` minutes from now, with snooze=true. For
     * example, 10 fires about ten minutes later.
     */
    private void snooze(Context context, int idx, int snooze) {
        Intent newIntent = new Intent(context, AlarmReceiver.class);
        newIntent.putExtra("idx", idx);
        newIntent.putExtra("snooze", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idx, newIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, snooze);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Reads only the first matching row, because of the break. "Y" columns become true, and any
     * other value, including null, becomes false. Exceptions are logged and yield null.
     */
    private AlarmData queryAlarm(Context context, int idx) {
        Cursor c = null;
        AlarmData result = null;
        try {
            Uri uri = ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, idx);
            c = context.getContentResolver().query(uri, SmartlogMetaData.PROJECTION, null, null, null);
            if (c!=null) {
                while (c.moveToNext()) {
                    result = new AlarmData();
                    result._idx = c.getInt(c.getColumnIndex("idx"));
                    result.createtime = c.getInt(c.getColumnIndex("createtime"));
                    result.hour = c.getInt(c.getColumnIndex("hour"));
                    result.minute = c.getInt(c.getColumnIndex("minute"));
                    result.event = c.getInt(c.getColumnIndex("event"));
                    result.event_name = c.getString(c.getColumnIndex("event_name"));
                    result.name = c.getString(c.getColumnIndex("name"));
                    result.sound = c.getString(c.getColumnIndex("sound"));
                    result.sound_name = c.getString(c.getColumnIndex("sound_name"));
                    result.vibrate = "Y".equals(c.getString(c.getColumnIndex("vibrate")));
                    result.snooze     = c.getInt(c.getColumnIndex("snooze"));
                    result.weekly     = "Y".equals(c.getString(c.getColumnIndex("weekly")));
                    result.dayofweek[0] = "Y".equals(c.getString(c.getColumnIndex("dayofweek1")));
                    result.dayofweek[1] = "Y".equals(c.getString(c.getColumnIndex("dayofweek2")));
                    result.dayofweek[2] = "Y".equals(c.getString(c.getColumnIndex("dayofweek3")));
                    result.dayofweek[3] = "Y".equals(c.getString(c.getColumnIndex("dayofweek4")));
                    result.dayofweek[4] = "Y".equals(c.getString(c.getColumnIndex("dayofweek5")));
                    result.dayofweek[5] = "Y".equals(c.getString(c.getColumnIndex("dayofweek6")));
                    result.dayofweek[6] = "Y".equals(c.getString(c.getColumnIndex("dayofweek7")));
                    result.alive  = "Y".equals(c.getString(c.getColumnIndex("alive")));
                    break;
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (c!=null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Marks the row inactive by setting alive to "N". It returns the updated-row count, which the
     * callers here ignore.
     */
    private int inActivateAlarm(Context context, int idx) {
        ContentValues values = new ContentValues();
        values.put("alive", "N");
        int ret = context.getContentResolver().update(ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, idx), values, null, null);
        return ret;
    }

    /**
     * The broadcast carries only "idx", so it arrives as a normal (non-snooze) firing.
     * FLAG_UPDATE_CURRENT drops any snooze extra left on the shared PendingIntent.
     */
    private void setReminder(Context context, AlarmData alarm) {
        long triggerTime = getTriggerTime(context, alarm);
        Intent newIntent = new Intent(context, AlarmReceiver.class);
        newIntent.putExtra("idx", alarm._idx);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm._idx, newIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarm.weekly) {
            // Weekly alarms use inexact while-idle delivery on S and later, exact while-idle from
            // M up to S, and an alarm-clock entry below M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            } else {
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(triggerTime, null), pendingIntent);
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Takes today at the alarm's hour and minute, with seconds and milliseconds zeroed. If that is
     * still ahead, today is used; otherwise a fixed 24 hours in milliseconds is added. For
     * example, a 07:30 alarm checked at 08:00, or at exactly 07:30, yields tomorrow 07:30.
     */
    private long getTriggerTime(Context context, AlarmData alarm) {
        Calendar calToday = Calendar.getInstance();
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.set(Calendar.HOUR_OF_DAY, alarm.hour);
        calAlarm.set(Calendar.MINUTE, alarm.minute);
        calAlarm.set(Calendar.SECOND, 0);
        calAlarm.set(Calendar.MILLISECOND, 0);
        if (calToday.before(calAlarm)) {
            return calAlarm.getTimeInMillis();
        }
        return calAlarm.getTimeInMillis() + BootReceiver.DAY_INTERVAL;
    }
}
