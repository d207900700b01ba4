/*
 * A ContentProvider over one SQLite table, kept in its own database file. UriMatcher sorts URIs
 * into the whole table or one row by numeric id. where() turns a row URI into an idx filter and
 * combines it with the caller's selection for query, update and delete. insert accepts only the
 * table URI and returns the new row's URI. getType gives the dir or item MIME type on the same
 * split.
 */
package air.SmartLog.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/** The alarms of SmartlogMetaData.SmartlogAlarm.CONTENT_URI (all, or one by its idx), in their own database. */
public class SmartlogProvider extends ContentProvider {
	private static final String DATABASE_NAME = "smartlog_alarm.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = SmartlogMetaData.SmartlogAlarm.TABLE_NAME;
	private static final int ALARMS = 1;
	private static final int ALARM_ID = 2;
	/**
	 * NO_MATCH makes any unregistered URI match -1, which where() rejects.
	 */
	private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		mMatcher.addURI(SmartlogMetaData.AUTHORITY, TABLE, ALARMS);
		// "#" matches digits only, so a non-numeric last segment is an unknown URI.
		mMatcher.addURI(SmartlogMetaData.AUTHORITY, TABLE + "/#", ALARM_ID);
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// idx is assigned by SQLite, and alive is 'Y' unless the insert sets it.
			db.execSQL("CREATE TABLE " + TABLE + " (idx INTEGER PRIMARY KEY AUTOINCREMENT, createtime INTEGER,"
					+ " hour INTEGER, minute INTEGER, event INTEGER, event_name TEXT, name TEXT, sound TEXT, sound_name TEXT,"
					+ " vibrate TEXT, snooze INTEGER, weekly TEXT, dayofweek1 TEXT, dayofweek2 TEXT, dayofweek3 TEXT,"
					+ " dayofweek4 TEXT, dayofweek5 TEXT, dayofweek6 TEXT, dayofweek7 TEXT, alive TEXT DEFAULT 'Y')");
		}

		/**
		 * Only version 1 exists, so there is nothing to migrate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// The helper opens the database lazily, on the first getReadableDatabase or
		// getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** selection, narrowed to the row of an item URI */
	private static String where(Uri uri, String selection) {
		switch (mMatcher.match(uri)) {
			case ALARMS:
				return selection;
			case ALARM_ID:
				// Example: row 5 with selection "hour=7" gives "idx=5 AND (hour=7)". The
				// parentheses stop an OR in the selection from escaping the idx filter.
				String row = "idx=" + ContentUris.parseId(uri);
				return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// An unknown URI throws from where() before the database is touched.
		return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row URI is rejected, because the row's idx is assigned by SQLite.
		if (mMatcher.match(uri) != ALARMS) throw new IllegalArgumentException("Unknown URI " + uri);
		long idx = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which gives null. Otherwise the new idx is
		// appended: idx 3 gives CONTENT_URI/3.
		return idx < 0 ? null : ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, idx);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// On the table URI with a null selection, every row is deleted and the count is returned.
		return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI other than a single row, unmatched ones included, gets the dir type.
		return (mMatcher.match(uri) == ALARM_ID ? "vnd.android.cursor.item" : "vnd.android.cursor.dir") + "/vnd.smartlog.alarm";
	}
}
