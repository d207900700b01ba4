/*
 * Stores three readings the way a meter download would, presses the backup button on the Share
 * screen, and parses the CSV file the app shares. It checks the header position and each data row
 * cell by cell. The export finishes asynchronously, so backup polls until the share activity has
 * been started.
 */
package air.SmartLog.android.more;

import static air.SmartLog.android.more.MoreSettingsTest.more;
import static air.SmartLog.android.more.MoreSettingsTest.openFrom;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupCSVTest {

	/** stores a reading of meter M100 as a download does */
	public static void save(DBProc db, String from, double glucose, double ketone, int hilow, long createdate, String memo) {
		GlucoseDataEx g = new GlucoseDataEx();
		g._device_id = "M100";
		// The sequence number is the last three digits of the time. For t = 1709281800 the rows
		// get 800, 860 and 920, which appear in the second CSV column.
		g._seq_number = (int) (createdate % 1000);
		g._device_id_from = from;
		g._glucose_data = glucose;
		g._ketone_data = ketone;
		// A ketone value of -1 means none: 1.2 sets the flag to 1, and -1 leaves it at 0.
		g._flag_ketone = ketone > 0 ? 1 : 0;
		g._flag_hilow = hilow;
		g._createdate = createdate;
		g._event = 2;
		g._memo = memo;
		db.insert(g, false);
	}

	/** presses the Share screen's backup button (More tab) and returns the CSV file that it sends */
	public static Uri backup(MainActivity main) throws InterruptedException {
		openFrom(main, more(main), R.id.btn_share).findViewById(R.id.btn_backup).performClick();
		Intent sent = null;
		// Polls up to 200 times at 50 ms intervals, about 10 seconds, running the main looper each
		// time. If no activity was started, sent stays null.
		for (int i = 0; i < 200 && sent == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			sent = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/csv", sent.getType());
		// The stream URI is opened by the test through the content resolver.
		return sent.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	/** The Share screen's backup button (More tab) sends a CSV file whose rows are the stored readings, newest first. */
	@Test
	public void exportedRowsMatchTheStoredReadings() throws Exception {
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		Util.setPreference(app, "permission_check", true);
		DBProc db = app.getDatabase();
		long t = 1709281800L;
		save(db, "G", 135, -1, 0, t, null);
		save(db, "K", 0, 1.2, 0, t + 60, null);
		save(db, "G", 700, -1, 1, t + 120, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		CSVReader reader = new CSVReader(new InputStreamReader(app.getContentResolver().openInputStream(backup(main)), "UTF-8"));
		List<String[]> rows = reader.readAll();
		reader.close();
		// Seven rows are read: the header at index 3 and the three readings at indices 4 to 6.
		assertEquals(7, rows.size());
		assertEquals("device_id", rows.get(3)[0]);
		// Each value cell ends in a non-breaking space, and an empty cell holds only that
		// character.
		String nb = "\u00a0";
		String[][] expected = {
				{ "M100", "920", "High" + nb, "High" + nb, nb, Util.getDate(t + 120, "yyyy-MM-dd"), Util.getDate(t + 120, "HH:mm:ss"), "N", "0", "0", "0", "1" },
				{ "M100", "860", nb, nb, "1.2" + nb, Util.getDate(t + 60, "yyyy-MM-dd"), Util.getDate(t + 60, "HH:mm:ss"), "N", "0", "1", "0", "0" },
				{ "M100", "800", "135" + nb, "7.5" + nb, nb, Util.getDate(t, "yyyy-MM-dd"), Util.getDate(t, "HH:mm:ss"), "N", "0", "0", "0", "0" } };
		for (int i = 0; i < 3; i++) {
			String[] row = rows.get(4 + i);
			assertArrayEquals(expected[i], java.util.Arrays.copyOf(row, 12));
			// Column 16 holds the event value 2, and column 32 holds the letter passed as from.
			assertEquals("2", row[16]);
			assertEquals(i == 1 ? "K" : "G", row[32]);
		}
	}
}
