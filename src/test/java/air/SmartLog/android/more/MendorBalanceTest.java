/*
 * Drives the Mendor Balance screens of MainActivity under Robolectric against a local
 * MendorServer, which is started with one account before each test and stopped after it. Each test
 * builds the activity and reaches the sign-in screen, in one case through the terms screen. The
 * static signIn helper fills in the fields, clicks sign-in and waits for the resulting toast.
 * Results are checked in toasts, preferences and the measurements the server recorded for the
 * account.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import mendor.MendorServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Mendor Balance screens against the local replacement of its server. */
@RunWith(RobolectricTestRunner.class)
public class MendorBalanceTest {
	/**
	 * The only account the server knows; signIn always types USER, so only the password varies
	 * between attempts.
	 */
	public static final String USER = "anna";
	public static final String PASSWORD = "balance1";

	MendorServer server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, so accounts and recorded measurements never carry over;
		// start() returns the server itself, which allows the chained assignment.
		server = new MendorServer().start();
		server.account(USER, PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The Mendor Balance screen on top of main, signed in with password; automatic sync as auto says. */
	public static View signIn(MainActivity main, String password, boolean auto) throws Exception {
		// The fragment is switched only when another screen is on top, so a second sign-in on the
		// same activity reuses the screen already shown.
		if (!(main.getCurrentFragment() instanceof MendorBalanceFragment)) main.switchContent(new MendorBalanceFragment());
		View screen = main.getCurrentFragment().getView();
		((EditText) screen.findViewById(R.id.edt_id)).setText(USER);
		((EditText) screen.findViewById(R.id.edt_pw)).setText(password);
		// performClick toggles the checkbox, so auto turns sync on only when the box starts
		// unchecked.
		if (auto) screen.findViewById(R.id.chk_auto_sync).performClick();
		// Cleared before the click so that the wait below is ended only by this attempt's toast,
		// not by one left from an earlier attempt.
		ShadowToast.reset();
		screen.findViewById(R.id.btn_login).performClick();
		// Sign-in completes off the click; waits until some toast has been shown, which both the
		// refused and the accepted cases produce.
		SmartLogCloudTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return screen;
	}

	@Test
	public void theTermsAgreedOpenTheSignInWhereAWrongPasswordIsRefused() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new WebSyncFragment());
		// From web sync the Mendor button shows the agreement screen, with two items, before the
		// sign-in screen.
		main.getCurrentFragment().getView().findViewById(R.id.btn_mendor).performClick();	// the terms first
		View terms = main.getCurrentFragment().getView();
		assertEquals(2, ((ListView) terms.findViewById(R.id.list_agreement)).getAdapter().getCount());
		terms.findViewById(R.id.btn_agree).performClick();
		assertTrue(Util.getPreferenceBool(app, "PREF_MENDOR_AGREEMENT_STATUS", false));
		assertTrue(main.getCurrentFragment() instanceof MendorBalanceFragment);

		signIn(main, "wrong", false);
		assertEquals(app.getString(R.string.SENSEDIARY_MSG06), ShadowToast.getTextOfLatestToast());
		// A refused password leaves the saved id empty; only the accepted sign-in below stores
		// USER.
		assertEquals("", Util.getPreference(app, "mendor_auto_save_id"));

		signIn(main, PASSWORD, false);
		assertEquals(app.getString(R.string.sync_succeeded), ShadowToast.getTextOfLatestToast());
		assertEquals(USER, Util.getPreference(app, "mendor_auto_save_id"));
	}

	@Test
	public void aStoredMeterReadingIsSentAtSignInOnce() throws Exception {
		GlucoseData reading = new GlucoseData();
		reading._device_id = "CN0123456789";
		reading._glucose_data = 123;
		reading._createdate = 1700000000;
		// Event 1 is expected to reach the server tagged "BF", with the timestamp formatted by
		// Util.getBalanceDate from _createdate.
		reading._event = 1;
		((SmartlogApp) app).getDatabase().insert(reading);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		signIn(main, PASSWORD, false);
		JSONArray sent = server.measurements(USER);
		assertEquals(1, sent.length());
		assertEquals("123", sent.getJSONObject(0).getString("ValueMg"));
		assertEquals("BF", sent.getJSONObject(0).getString("Tags"));
		assertEquals(Util.getBalanceDate(1700000000), sent.getJSONObject(0).getString("Timestamp"));

		// Signing in again must not resend the reading, so the server still holds exactly one
		// measurement.
		signIn(main, PASSWORD, false);
		assertEquals(1, server.measurements(USER).length());
	}
}
