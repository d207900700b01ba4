/*
 * Tests the cable download of SmartLogOtgActivity against a simulated meter plugged into
 * D2xxManager. Meter answers each written command with a canned reply frame, or with nothing for a
 * chosen command, so one test gets a full download and the other a meter that stops answering.
 * Each test starts the activity with a USB-attached intent and polls with waitFor while the
 * download runs in the background, then checks the database, toasts and dialogs; tearDown unplugs
 * the meter so the next test starts with none.
 */
package air.SmartLog.android.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static air.SmartLog.android.NfcDownloadTest.readings;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SmartLogOtgActivityTest {
	static final String SERIAL = "GM0123456789";

	/** a meter of the binary protocol (revision 2) with two readings; it stops answering at the step named */
	static class Meter implements FT_Device.Responder {
		final String silentAt;

		Meter(String silentAt) {
			this.silentAt = silentAt;
		}

		@Override
		public byte[] answer(byte[] w) {
			// A lone 0x80 byte gets its own fixed three-byte reply, before any command name is
			// read.
			if (w.length == 1 && w[0] == (byte) 0x80) return new byte[] { (byte) 0x80, 0x1e, 0x2e };
			// Other commands carry their four-letter name at bytes 6 to 9.
			String cmd = new String(w, 6, 4);
			// With silentAt "none" no command name starts with it, so every command is answered;
			// with "NCOT" only commands whose name starts with it get null.
			if (cmd.startsWith(silentAt)) return null;
			switch (cmd) {
			case "RSNB":
				return frame(27, ("\2iSPc\26RSNB " + SERIAL).getBytes());
			case "WTIM":
				// The reply repeats the first ten bytes of the request.
				return frame(19, new String(w, 0, 10).getBytes());
			case "NCOT":
				return frame(15, new byte[] { 2, 'i', 'S', 'P', 'c', 9, 'N', 'C', 'O', 'T', 0, 2 });
			default: // GLUE: from reading w[11] (1-based), w[12] of them
				// Each reading takes nine bytes, so the frame is 13 + 9 × count bytes, e.g. 31 for
				// two.
				byte[] f = frame(13 + 9 * w[12], new byte[] { 2, 'i', 'S', 'P', 'c', 0, 'G', 'L', 'U', 'E' });
				for (int i = 1; i <= w[12]; i++) {
					int n = w[11] + i - 1;
					byte[] rec = { 24, 5, 1, (byte) (7 + n), 30, 0, 2, 0, (byte) (100 + n) };
					// Reading i is copied to offset 9 × i + 1, after the ten-byte head; with a
					// first reading of 1 the nth record ends in 100 + n, giving the 101 and 102
					// the test expects.
					System.arraycopy(rec, 0, f, 9 * i + 1, rec.length);
				}
				return f;
			}
		}

		static byte[] frame(int size, byte[] head) {
			// Pads head with zeros up to size and ends the frame with byte 3.
			byte[] f = Arrays.copyOf(head, size);
			f[size - 1] = 3;
			return f;
		}
	}

	private final SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Util.setPreference(app, "agreement_new", true);
	}

	@After
	public void tearDown() {
		D2xxManager.unplugAll();
	}

	@Test
	public void cableDownloadStoresTheReadingsAndRegistersTheMeter() throws Exception {
		D2xxManager.plug(new Meter("none"));
		SmartLogOtgActivity activity = start();
		View result = activity.mDownloadDialog.findViewById(R.id.layout_result);
		waitFor(() -> result.getVisibility() == View.VISIBLE);

		assertEquals(SERIAL, app.getSerial());
		assertTrue(app.getDatabase().queryDevice().contains(SERIAL));
		Calendar c = Calendar.getInstance();
		c.set(2024, 4, 1, 8, 30, 0);
		// The first reading's time in seconds, local time; the second is expected one hour later,
		// + 3600.
		long first = c.getTimeInMillis() / 1000;
		// Each stored row is device id, glucose, createdate and meal flag joined by spaces, the
		// meal flag being 1 for both.
		assertEquals(Arrays.asList(SERIAL + " 101 " + first + " 1", SERIAL + " 102 " + (first + 3600) + " 1"), readings("device_id, glucose_data, createdate, flag_meal"));

		// the result's button closes the download and refreshes the main screen
		activity.mDownloadDialog.findViewById(R.id.btn_ok).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("refresh", false));
		// Pressing OK must start MainActivity with refresh set and finish this activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMeterThatStopsAnsweringEndsTheDownloadWithTheMeterError() throws Exception {
		D2xxManager.plug(new Meter("NCOT"));
		SmartLogOtgActivity activity = start();
		// A failed download brings the request-download dialog back, which ends the wait.
		waitFor(() -> activity.mRequestDownloadDialog.getDialog() != null);

		assertEquals(app.getString(R.string.MeterErrorMessage_09), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.mRequestDownloadDialog.getDialog().isShowing());
		// Nothing is stored when the meter stops answering before the readings are read.
		assertTrue(readings("device_id, glucose_data, createdate, flag_meal").isEmpty());
	}

	private SmartLogOtgActivity start() {
		return Robolectric.buildActivity(SmartLogOtgActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
	}

	/** runs the main looper while the download's task works in the background */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idling and a 10 ms sleep, about 5 s; it does not fail on time-out,
		// so callers assert afterwards, and a last idle runs whatever the final check left queued.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
