package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.datatypes.GlucoseData;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.TagTechnology;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.welsaza.library.nfc.FakeTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class NfcDownloadTest {
	/**
	 * Returned in the meter's SN answer. Expected both as the registered device and as each
	 * reading's device_id.
	 */
	static final String SERIAL = "NF0123456789";

	/** a meter behind the tag's SIC431x NFC-UART bridge, with readings 1 and 2: its answer waits in the bridge's FIFO */
	static class NfcMeter implements UnaryOperator<byte[]> {
		byte[] fifo;

		@Override
		public byte[] apply(byte[] f) {
			switch (f[0]) {
			case (byte) 0xB5: // read register; register 00 has bit 0x02 set while the FIFO is empty
				return new byte[] { 26, (byte) (f[1] == 0 && fifo == null ? 0x02 : 0) };
			case (byte) 0xB2: { // receive from the UART
				byte[] r = new byte[fifo.length + 1];
				r[0] = 26;
				System.arraycopy(fifo, 0, r, 1, fifo.length);
				// Emptied once read, so register 00 reports empty again until the next command.
				fifo = null;
				return r;
			}
			case (byte) 0xB1: // send to the UART: 02 'i' 'S' len command...
				// Bytes 5 and 6 are the two-letter command, after the frame's type byte and 02 'i'
				// 'S' len.
				String cmd = new String(f, 5, 2);
				if (cmd.equals("WT")) fifo = new byte[] { 2, 'i', 'S', 3, 'W', 'T', 3 };
				if (cmd.equals("SN")) fifo = ("\2iS\30SN," + SERIAL + ",\0\2\0\1\3").getBytes();
				// For GL, the ninth byte is the number of the first reading wanted.
				if (cmd.equals("GL")) fifo = readings(f[8]);
				return new byte[] { 26 };
			default:
				return new byte[] { 26, 0 };
			}
		}

		/** readings from number first on: 8 bytes each, the last 6 holding year-2000, month, day, hour, minute, second, flags and value in 6+4+5+5+6+6+6+10 bits; 0xFF ends them */
		static byte[] readings(int first) {
			// A 6-byte header, 8 bytes per reading and one terminator: first = 1 gives 6 + 16 + 1
			// = 23 bytes.
			byte[] r = Arrays.copyOf(new byte[] { 2, 'i', 'S', 0, 'G', 'L' }, 6 + 8 * (3 - first) + 1);
			for (int n = first; n <= 2; n++) {
				// For n = 1 this packs 2024-05-02 10:15:00 with value 111. n = 2 is one hour later
				// with value 112.
				long v = (((((((24L << 4 | 5) << 5 | 2) << 5 | (9 + n)) << 6 | 15) << 6 | 0) << 6 | 8) << 10) | (110 + n);
				int at = 6 + 8 * (n - first);
				r[at] = (byte) n;
				// Written high byte first into bytes 2 to 7 of the record. Byte 1 stays 0.
				for (int i = 0; i < 6; i++) r[at + 2 + i] = (byte) (v >> (40 - 8 * i));
			}
			r[r.length - 1] = (byte) 0xFF;
			return r;
		}
	}

	@After
	public void clearStore() {
		// The store and the grants are static, so they are cleared before the next test.
		HealthDataStore.records("com.samsung.health.blood_glucose").clear();
		HealthPermissionManager.granted.clear();
	}

	@Test
	public void nfcDownloadStoresTheReadingsRegistersTheMeterAndShowsThem() {
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		MainActivity main = MainActivityTest.start();
		// Connected before the tag is read, so the saved readings can reach the store.
		main.connectSHealth();
		main.onNewIntent(new FakeTag(new NfcMeter(), TagTechnology.NFC_A).intent());

		assertTrue(app.getDatabase().queryDevice().contains(SERIAL));
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, so 4 matches the month field of 5 packed above.
		c.set(2024, 4, 2, 10, 15, 0);
		long first = c.getTimeInMillis() / 1000;
		assertEquals(Arrays.asList(SERIAL + " 111 " + first + " 1", SERIAL + " 112 " + (first + 3600) + " 1"), readings("device_id, glucose_data, createdate, flag_meal"));

		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadResultActivity.class.getName(), result.getComponent().getClassName());
		List<GlucoseData> shown = app.getDownloadDataList();
		assertEquals(2, shown.size());
		// The single download data is the latest reading, 112.
		assertEquals(112, (int) app.getDownloadData()._glucose_data);

		// saved on the result screen, each reading reaches Samsung Health once
		Robolectric.buildActivity(DownloadResultActivity.class, result).setup().get().findViewById(R.id.btn_ok).performClick();
		// One record per reading: two readings give two records.
		assertEquals(2, HealthDataStore.records("com.samsung.health.blood_glucose").size());
	}

	/** the columns given of each stored reading, oldest first, as one line each */
	public static List<String> readings(String columns) {
		SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = app.getDatabase().openDatabase();
		Cursor c = db.rawQuery("SELECT " + columns + " FROM glucose_data ORDER BY createdate", null);
		while (c.moveToNext()) {
			String row = c.getString(0);
			for (int i = 1; i < c.getColumnCount(); i++) row += " " + c.getString(i);
			rows.add(row);
		}
		c.close();
		app.getDatabase().closeDatabase(db);
		return rows;
	}
}
