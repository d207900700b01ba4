package air.SmartLog.android.provider;

import android.net.Uri;

/** Contract of SmartlogProvider: the alarms (reminders) table. */
public class SmartlogMetaData {
	/**
	 * This must match the authority that SmartlogProvider is declared with.
	 */
	public static final String AUTHORITY = "air.SmartLog.android.provider";

	public static final class SmartlogAlarm {
		public static final String TABLE_NAME = "alarm";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	/** every column of the alarm table: 'Y'/'N' for the flags, dayofweek1 (Sunday) … dayofweek7 (Saturday) */
	public static final String[] PROJECTION = {
		"idx", "createtime", "hour", "minute", "event", "event_name", "name", "sound", "sound_name", "vibrate",
		"snooze", "weekly", "dayofweek1", "dayofweek2", "dayofweek3", "dayofweek4", "dayofweek5", "dayofweek6",
		"dayofweek7", "alive"
	};
}
