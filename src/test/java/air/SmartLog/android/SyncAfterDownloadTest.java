/*
 * Starts a local clinic server and a second upload server, each with a known account, signs in
 * through the app's screens, then feeds an NFC meter download into the main activity and checks
 * what each server received. Both servers are started fresh before each test and stopped after it.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;

import air.SmartLog.android.more.MendorBalanceTest;
import air.SmartLog.android.more.SmartLogClinicTest;

import android.nfc.tech.TagTechnology;
import android.view.View;

import clinic.ClinicServer;
import mendor.MendorServer;

import com.welsaza.library.nfc.FakeTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The uploads a meter download starts (SmartlogApp.shareAndSyncList): SmartLog Clinic and Mendor Balance. */
@RunWith(RobolectricTestRunner.class)
public class SyncAfterDownloadTest {
	ClinicServer clinic;
	MendorServer mendor;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		clinic = new ClinicServer().start();
		clinic.doctor(SmartLogClinicTest.DOCTOR, SmartLogClinicTest.PASSWORD);
		mendor = new MendorServer().start();
		mendor.account(MendorBalanceTest.USER, MendorBalanceTest.PASSWORD);
		main = MainActivityTest.start();
	}

	@After
	public void tearDown() {
		clinic.stop();
		mendor.stop();
	}

	/**
	 * Uses the NFC test's meter, which holds readings 1 and 2, so each call downloads the same two
	 * readings.
	 */
	void download() {
		main.onNewIntent(new FakeTag(new NfcDownloadTest.NfcMeter(), TagTechnology.NFC_A).intent());
	}

	@Test
	public void withAutomaticUploadOnTheDownloadedReadingsReachTheClinicWhenTheNetworkAllows() throws Exception {
		View screen = SmartLogClinicTest.signIn(main, SmartLogClinicTest.PASSWORD);
		screen.findViewById(R.id.chk_auto_upload).performClick();
		screen.findViewById(R.id.chk_wifi_upload).performClick();
		download();
		Thread.sleep(1000);	// no Wi-Fi: nothing is sent
		assertEquals(0, clinic.records(SmartLogClinicTest.DOCTOR).size());

		screen.findViewById(R.id.chk_wifi_upload).performClick();
		download();	// the same readings, none new: those not sent yet go
		// The upload runs asynchronously, so this polls every 20 ms for up to 15 seconds until
		// both readings arrive.
		for (long end = System.currentTimeMillis() + 15000; clinic.records(SmartLogClinicTest.DOCTOR).size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(20);
		assertEquals(2, clinic.records(SmartLogClinicTest.DOCTOR).size());
	}

	@Test
	public void withAutomaticSyncOnTheDownloadedReadingsReachMendorBalance() throws Exception {
		MendorBalanceTest.signIn(main, MendorBalanceTest.PASSWORD, true);
		download();
		assertEquals(2, mendor.measurements(MendorBalanceTest.USER).length());
		// The second measurement carries 111, the value the meter gives reading 1.
		assertEquals("111", mendor.measurements(MendorBalanceTest.USER).getJSONObject(1).getString("ValueMg"));
	}
}
