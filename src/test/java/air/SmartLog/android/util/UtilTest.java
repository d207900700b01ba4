package air.SmartLog.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private TimeZone zone;

	@Before
	public void setUp() {
		// The default zone is saved and restored in tearDown, so other tests keep theirs.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));	// with summer time
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void reportPeriodsAreLocalDays() {
		// the trend report's week: from, to = from + daysBetween, then a week on across the clock change
		assertEquals(6, Util.daysBetween("2024-03-25", "2024-03-31"));
		assertEquals("2024-04-01", Util.getAddDate("2024-03-31", 1));
		// 2024 is a leap year, so six days before March 6 is February 29.
		assertEquals("2024-02-29", Util.getAddDate("2024-03-06", -6));
		long from = Util.getTimeMillis("2024-03-31");
		// The start of the day is local midnight, even on the day the clocks jump.
		assertEquals("2024-03-31 00:00", Util.getDate(from, "yyyy-MM-dd HH:mm"));
		assertEquals(from, Util.getTimeMillis(2024, 3, 31));
		// chart range: from - 12 h .. end of to + 12 h, in seconds
		assertEquals(from - 12 * 3600, Util.getAddMillis("2024-03-31", 0, -12));
		// One day and 12 hours after 2024-04-01 is 2024-04-02 12:00.
		assertEquals("2024-04-02 12:00", Util.getDate(Util.getAddMillis("2024-04-01", 1, 12), "yyyy-MM-dd HH:mm"));
		// the daily chart spans 26 hours from one hour before today
		assertEquals(Util.getAddMillis(0, 0) - 3600, Util.getStartMillis());
		assertEquals(Util.getToday("yyyy-MM-dd"), Util.getAddDate(0));
	}

	@Test
	public void cloudDatesRoundTrip() {
		long t = Util.getTimeMillis("2020-05-30 10:10:50", "yyyy-MM-dd HH:mm:ss");
		// Cloud dates carry the local offset, +0200 in summer.
		assertEquals("2020-05-30T10:10:50+0200", Util.getCloudDate(t));
		// The same instant at +0900 parses equal: 17:10 at +9 is 10:10 at +2.
		assertEquals(t, Util.getTimeMillis("2020-05-30T17:10:50+0900", "yyyy-MM-dd'T'HH:mm:ssZ"));
		assertEquals(t, Util.getTimeMillis(Util.getDateTime(c, t), "yyyy-MM-dd HH:mm:ss"));
		// Unparseable text yields 0 rather than an exception.
		assertEquals(0, Util.getTimeMillis("not a date", "yyyy-MM-dd"));
	}

	@Test
	public void preferencesKeepEachType() {
		// A string that was never set reads as "".
		assertEquals("", Util.getPreference(c, "access_token"));
		Util.setPreference(c, "access_token", "abc");
		Util.setPreference(c, "push_on", true);
		Util.setPreference(c, "push_count", 7);
		Util.setPreference(c, "insulin_target_glucose", 108.5f);
		Util.setPreference(c, "last_sync", 1700000000L);
		assertEquals("abc", Util.getPreference(c, "access_token"));
		assertTrue(Util.getPreferenceBool(c, "push_on", false));
		// A boolean that was never set returns the default passed in.
		assertTrue(Util.getPreferenceBool(c, "ble_meter_premeal_on", true));
		assertEquals(7, Util.getPreferenceInt(c, "push_count", 0));
		assertEquals(108.5f, Util.getPreferenceFloat(c, "insulin_target_glucose", 0), 0);
		// Longs land in the PREF_NAME file and can be read back directly.
		assertEquals(1700000000L, c.getSharedPreferences(Util.PREF_NAME, 0).getLong("last_sync", 0));
	}

	@Test
	public void backupZipsAndRestores() throws Exception {
		Util.setPreference(c, "push_clientid", "u1");
		Util.setPreference(c, "push_count", 3);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("smartlog.db"), null);
		db.execSQL("CREATE TABLE t (v TEXT)");
		db.execSQL("INSERT INTO t VALUES ('kept')");
		db.close();

		// Both exports must succeed before the zip is made.
		assertTrue(Util.sqliteExport() && Util.preferenceExport());
		assertTrue(Util.zipFile("backup"));
		ArrayList<File> zips = Util.getZipFile();
		assertEquals(1, zips.size());
		ArrayList<String> names = new ArrayList<>();
		ZipFile zip = new ZipFile(zips.get(0));
		for (Enumeration<?> e = zip.entries(); e.hasMoreElements(); ) names.add(e.nextElement().toString());
		zip.close();
		assertTrue(names.contains("smartlog.db") && names.contains(Util.PREF_NAME + ".xml"));
		// Clearing removes the zip again, so later backups start from none.
		Util.clearZipFile();
		assertTrue(Util.getZipFile().isEmpty());

		// changes after the backup are undone by the restore
		Util.setPreference(c, "push_clientid", "u2");
		Util.setPreference(c, "sms_share", true);
		// With the database deleted, only the restore can bring back the 'kept' row.
		c.deleteDatabase("smartlog.db");
		assertTrue(Util.sqliteImport() && Util.preferenceImport());
		assertEquals("u1", Util.getPreference(c, "push_clientid"));
		assertEquals(3, Util.getPreferenceInt(c, "push_count", 0));
		// sms_share was set after the backup, so the restore removes it rather than keeping it.
		assertFalse(Util.getPreferenceBool(c, "sms_share", false));
		db = SQLiteDatabase.openDatabase(c.getDatabasePath("smartlog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = db.rawQuery("SELECT v FROM t", null);
		assertTrue(cur.moveToFirst());
		assertEquals("kept", cur.getString(0));
		cur.close();
		db.close();
	}
}
