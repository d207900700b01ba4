/*
 * Tests the SmartLog Clinic screen against a ClinicServer started for each test with one doctor
 * account. signIn opens the clinic screen from web sync when it is not already current, types the
 * server's host and port and the account, presses login and waits for the toast that every outcome
 * produces; it is public and static so it can be reused. The tests check the stored token, URL and
 * upload panel after a refused and an accepted sign-in, and that an upload delivers a stored
 * reading to the server.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import clinic.ClinicServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SmartLog Clinic screen against the local replacement of a clinic server. */
@RunWith(RobolectricTestRunner.class)
public class SmartLogClinicTest {
	public static final String DOCTOR = "dr.kim";
	public static final String PASSWORD = "clinic1";

	ClinicServer server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new ClinicServer().start();
		server.doctor(DOCTOR, PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The clinic screen (opened from web sync), with the server's address and the doctor's account entered and sent. */
	public static View signIn(MainActivity main, String password) throws Exception {
		// When the clinic screen is already current the same view is reused, so a second sign-in
		// in one test types over the fields of the first.
		if (!(main.getCurrentFragment() instanceof SmartLogClinicFragment)) {
			main.switchContent(new WebSyncFragment());
			main.getCurrentFragment().getView().findViewById(R.id.btn_smartlog_clinic).performClick();
		}
		View screen = main.getCurrentFragment().getView();
		((EditText) screen.findViewById(R.id.edt_host)).setText(ClinicServer.HOST);
		((EditText) screen.findViewById(R.id.edt_port)).setText(String.valueOf(ClinicServer.PORT));
		((EditText) screen.findViewById(R.id.edt_id)).setText(DOCTOR);
		((EditText) screen.findViewById(R.id.edt_pw)).setText(password);
		// Cleared so the wait only ends on the toast this login produces.
		ShadowToast.reset();
		screen.findViewById(R.id.btn_login).performClick();
		SmartLogCloudTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return screen;
	}

	@Test
	public void signInWithTheDoctorsAccountAndAWrongPasswordIsRefused() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = signIn(main, "wrong");
		assertEquals(app.getString(R.string.SENSEDIARY_MSG06), ShadowToast.getTextOfLatestToast());
		// A refused login stores no access token and keeps the upload panel hidden.
		assertEquals("", Util.getPreference(app, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC"));
		assertEquals(View.GONE, screen.findViewById(R.id.layout_upload).getVisibility());

		screen = signIn(main, PASSWORD);
		assertEquals(app.getString(R.string.login_succeeded), ShadowToast.getTextOfLatestToast());
		assertNotEquals("", Util.getPreference(app, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC"));
		// The host and port typed in are stored together as an http URL.
		assertEquals("http://" + ClinicServer.HOST + ":" + ClinicServer.PORT, Util.getPreference(app, "PREF_URL_SMARTLOG_CLINIC"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_upload).getVisibility());
	}

	@Test
	public void aStoredReadingReachesTheClinicByTheUploadButton() throws Exception {
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 142;
		reading._createdate = 1700000000;
		reading._memo = "after the run";
		((SmartlogApp) app).getDatabase().insert(reading, false);

		View screen = signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), PASSWORD);
		ShadowToast.reset();
		screen.findViewById(R.id.btn_upload).performClick();
		SmartLogCloudTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());

		assertEquals(1, server.records(DOCTOR).size());
		JSONObject record = server.records(DOCTOR).get(0);
		assertEquals("142.0", record.getString("glucose_data"));
		// The reading's createdate is in seconds; the server receives it in milliseconds,
		// 1700000000 × 1000.
		assertEquals("1700000000000", record.getString("dDate"));
		assertEquals("after the run", record.getString("memo"));
		// A successful upload also fills in the last-upload time on the screen.
		assertNotEquals("", ((TextView) screen.findViewById(R.id.txt_last_upload_time)).getText().toString());
	}
}
