/*
 * Robolectric tests of CSV import through a shared file. Each test delivers a text/csv ACTION_SEND
 * intent, holding a FileProvider URI, to MainActivity. It idles the main looper, then reads the
 * logbook back with export in mg/dL. The first test writes a hand-made file with several sections;
 * the second imports the file made by BackupCSVTest.backup.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.more.BackupCSVTest;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImportCSVTest {

	/**
	 * A CSV file shared with the app opens MainActivity, which hands it to ImportCSV: its readings are stored.
	 * A row of one field is skipped; a row with a value that does not parse keeps the fields before it.
	 * A ketone column's "kt" marker is a flag, not a value: the fields after it are read too.
	 */
	@Test
	public void sharedCsvIsStored() throws Exception {
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		// The CSV is written to the app's download directory so FileProvider can give it a content
		// URI.
		File file = new File(Util.getDownFile("readings.csv"));
		FileOutputStream out = new FileOutputStream(file);
		// The file holds a profile header and a blank line, a glucose section with a single-field
		// "end" row inside it, and a ketone section with its own header.
		out.write(("name,birthday,gender,date_format,from,version\nKim,,,yyyy-MM-dd,android,2.7.8\n\n"
				+ "device_id,seq_num,date,time,manual,glucose(mg/dL),event\n"
				+ "M100,7,2024-03-01,08:30:00,N,135,1\n"
				+ "end\n"
				+ "M100,8,2024-03-02,12:00:00,Y,98,3\n"
				+ "M100,9,2024-03-03,18:00:00,N,x12,5\n"
				+ "device_id,seq_num,date,time,ketone,memo\n"
				+ "K200,3,2024-02-28,07:00:00,kt,fasting\n").getBytes("US-ASCII"));
		out.close();
		// The authority must match the FileProvider the app declares, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(app, "air.SmartLog.android.fileprovider", file);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri);
		// Confirms that the manifest sends a shared text/csv file to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

		Robolectric.buildActivity(MainActivity.class, send).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.CheckListDataSavePopup_3), ShadowToast.getTextOfLatestToast());
		ArrayList<GlucoseDataEx> stored = app.getDatabase().export(UNIT.GLUCOSE.MGDL);
		// Four readings are kept: sequences 7, 8 and 9, and the K200 row; the "end" row is
		// dropped.
		assertEquals(4, stored.size());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Export lists the newest first: 03-03 (seq 9), 03-02 (manual), 03-01 (seq 7), then 02-28
		// (ketone).
		GlucoseDataEx bad = stored.get(0), manual = stored.get(1), meter = stored.get(2);
		assertEquals("M100", meter._device_id);
		assertEquals(7, meter._seq_number);
		assertEquals(135, meter._glucose_data, 0);
		assertEquals(1, meter._event);
		assertEquals("N", meter._manual);
		// Dates are parsed in the default time zone and stored as seconds, hence the division by
		// 1000.
		assertEquals(sdf.parse("2024-03-01 08:30:00").getTime() / 1000, meter._createdate);
		// The manual row ("Y") is stored under device ID "0", not M100.
		assertEquals("0", manual._device_id);
		assertEquals("Y", manual._manual);
		assertEquals(98, manual._glucose_data, 0);
		assertEquals(9, bad._seq_number);
		assertEquals(sdf.parse("2024-03-03 18:00:00").getTime() / 1000, bad._createdate);
		// "x12" does not parse, so glucose and the event after it stay 0, while sequence and date
		// survive.
		assertEquals(0, bad._glucose_data, 0);
		assertEquals(0, bad._event);
		assertEquals(1, stored.get(3)._flag_ketone);
		assertEquals("fasting", stored.get(3)._memo);
	}

	/** The CSV that the Share screen's backup sends, shared back with the app into an emptied logbook, gives the same readings, dates, times and memos. */
	@Test
	public void backupCsvImportsBack() throws Exception {
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		// The preference permission_check is set to true before the backup runs.
		Util.setPreference(app, "permission_check", true);
		DBProc db = app.getDatabase();
		// t is in seconds; the second reading is one hour later, at t + 3600.
		long t = 1709281800L;
		BackupCSVTest.save(db, "G", 211, -1, 0, t, "after lunch");
		BackupCSVTest.save(db, "G", 88, -1, 0, t + 3600, "before bed");
		Uri csv = BackupCSVTest.backup(Robolectric.buildActivity(MainActivity.class).setup().get());
		SQLiteDatabase sql = db.openDatabase();
		// The table is emptied directly, so every row found later comes from the import.
		sql.delete("glucose_data", null, null);
		db.closeDatabase(sql);

		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, csv)).setup();
		shadowOf(Looper.getMainLooper()).idle();

		ArrayList<GlucoseDataEx> stored = db.export(UNIT.GLUCOSE.MGDL);
		assertEquals(2, stored.size());
		// Export order is newest first, so 88 at t + 3600 comes before 211 at t.
		assertEquals(88, stored.get(0)._glucose_data, 0);
		assertEquals(t + 3600, stored.get(0)._createdate);
		assertEquals("before bed", stored.get(0)._memo);
		assertEquals(211, stored.get(1)._glucose_data, 0);
		assertEquals(t, stored.get(1)._createdate);
		assertEquals("after lunch", stored.get(1)._memo);
	}
}
