/*
 * Reschedules every alarm row marked alive, using broadcasts built like AlarmReceiver's: same
 * receiver, an "idx" extra, and the index as request code. AlarmReceiver's own later schedules
 * therefore update these. It also removes temp files and, when the "ble_service_on" preference is
 * non-zero, starts the sync and BLE services, as foreground services on Android O and later.
 */
package air.SmartLog.android.receiver;

import air.SmartLog.android.SmartLogSyncService;
import air.SmartLog.android.ble.GlucoseBleService;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.provider.SmartlogMetaData;
import air.SmartLog.android.util.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    /**
     * 24 × 60 × 60 × 1000 ms. AlarmReceiver also uses it to push a trigger to the next day.
     */
    public static final int DAY_INTERVAL = 86400000; // 1 day
    /**
     * Assigned at the start of every onReceive, before setReminders reads it.
     */
    private AlarmManager mAlarmManager;
    private AlarmReceiver mAlarmReceiver = new AlarmReceiver();
    @Override
    public void onReceive(Context context, Intent intent) {
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        ArrayList<AlarmData> list = queryAlarmList(context);
        // The list is null when the query failed before the list was created.
        if (list!=null && list.size()>0) {
            for (int i=0; i<list.size(); i++) {
                setReminders(context, list.get(i));
                Util.log("BootReceiver.setReminder():" + Util.getTime(context, list.get(i).createtime));
            }
        }
        Util.removeTempFiles();
        // A non-zero preference value starts both services; 0 or an absent value starts neither.
        if (Util.getPreferenceInt(context, "ble_service_on", 0)!=0) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, SmartLogSyncService.class));
            } else {
                context.startService(new Intent(context, SmartLogSyncService.class));
            }
        }
        if (Util.getPreferenceInt(context, "ble_service_on", 0)!=0) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, GlucoseBleService.class));
            } else {
                context.startService(new Intent(context, GlucoseBleService.class));
            }
        }
    }

    /**
     * The broadcast carries no snooze extra, so AlarmReceiver treats each firing as a regular one.
     */
    private void setReminders(Context context, AlarmData alarm) {
        Intent newIntent = new Intent(context, AlarmReceiver.class);
        newIntent.putExtra("idx", alarm._idx);

        PendingIntent sender = PendingIntent.getBroadcast(context, alarm._idx, newIntent, PendingIntent.FLAG_MUTABLE);
        long triggerTime = getTriggerTime(context, alarm);
        if (alarm.weekly) {
            // Weekly alarms repeat every 24 hours, and AlarmReceiver checks the day-of-week flags
            // at each firing. One-shot alarms get a single trigger.
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, DAY_INTERVAL, sender);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }
    }

    /**
     * Gives the same result as AlarmReceiver's version except at the exact alarm instant. Here
     * present == alarmTime keeps today, while AlarmReceiver moves to tomorrow.
     */
    private long getTriggerTime(Context context, AlarmData alarm) {
        long present = System.currentTimeMillis();
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.set(Calendar.HOUR_OF_DAY, alarm.hour);
        calAlarm.set(Calendar.MINUTE, alarm.minute);
        calAlarm.set(Calendar.SECOND, 0);
        calAlarm.set(Calendar.MILLISECOND, 0);
        long alarmTime = calAlarm.getTimeInMillis();
        if (present > alarmTime) {
            return alarmTime+DAY_INTERVAL;
        }
        return alarmTime;
    }

    /**
     * Only rows with alive='Y' are read. The result is empty when none match and null when the
     * cursor is null or the query throws first. Rows read before a later exception are kept.
     */
    private ArrayList<AlarmData> queryAlarmList(Context context) {
        Cursor c = null;
        ArrayList<AlarmData> result = null;
        try {
            c = context.getContentResolver().query(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, SmartlogMetaData.PROJECTION, "alive='Y'", null, null);
            if (c!=null) {
                result = new ArrayList<AlarmData>();
                while (c.moveToNext()) {
                    AlarmData alarm = new AlarmData();
                    alarm._idx = c.getInt(c.getColumnIndex("idx"));
                    alarm.createtime = c.getInt(c.getColumnIndex("createtime"));
                    alarm.hour = c.getInt(c.getColumnIndex("hour"));
                    alarm.minute = c.getInt(c.getColumnIndex("minute"));
                    alarm.event = c.getInt(c.getColumnIndex("event"));
                    alarm.event_name = c.getString(c.getColumnIndex("event_name"));
                    alarm.name = c.getString(c.getColumnIndex("name"));
                    alarm.sound = c.getString(c.getColumnIndex("sound"));
                    alarm.sound_name = c.getString(c.getColumnIndex("sound_name"));
                    alarm.vibrate = "Y".equals(c.getString(c.getColumnIndex("vibrate")));
                    alarm.snooze     = c.getInt(c.getColumnIndex("snooze"));
                    alarm.weekly     = "Y".equals(c.getString(c.getColumnIndex("weekly")));
                    alarm.dayofweek[0] = "Y".equals(c.getString(c.getColumnIndex("dayofweek1")));
                    alarm.dayofweek[1] = "Y".equals(c.getString(c.getColumnIndex("dayofweek2")));
                    alarm.dayofweek[2] = "Y".equals(c.getString(c.getColumnIndex("dayofweek3")));
                    alarm.dayofweek[3] = "Y".equals(c.getString(c.getColumnIndex("dayofweek4")));
                    alarm.dayofweek[4] = "Y".equals(c.getString(c.getColumnIndex("dayofweek5")));
                    alarm.dayofweek[5] = "Y".equals(c.getString(c.getColumnIndex("dayofweek6")));
                    alarm.dayofweek[6] = "Y".equals(c.getString(c.getColumnIndex("dayofweek7")));
                    alarm.alive  = "Y".equals(c.getString(c.getColumnIndex("alive")));
                    result.add(alarm);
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
}
