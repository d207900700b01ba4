package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartLogSyncService;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBHelper;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogNotice;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cloud.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The SmartLog cloud screens against the local replacement of the cloud server. */
@RunWith(RobolectricTestRunner.class)
public class SmartLogCloudTest {
	static final String EMAIL = "kim@smartlog.example";
	static final String PASSWORD = "s3cret";

	CloudServer server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CloudServer().start();
		server.account(EMAIL, PASSWORD, true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until done holds (the screens work on threads of their own). */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** MainActivity with the cloud screen on top, logged in with password when it is given. */
	View cloudScreen(String password) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new SmartLogCloudFragment());
		final View screen = main.getCurrentFragment().getView();
		if (password != null) {
			((EditText) screen.findViewById(R.id.edt_id)).setText(EMAIL);
			((EditText) screen.findViewById(R.id.edt_pw)).setText(password);
			ShadowToast.reset();
			screen.findViewById(R.id.layout_login).performClick();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		return screen;
	}

	void syncNow(View screen) throws Exception {
		ShadowToast.reset();
		screen.findViewById(R.id.layout_sync).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.sync_succeeded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInWithTheServersAccountAndAWrongPasswordIsRefused() throws Exception {
		View screen = cloudScreen("wrong");
		assertEquals(app.getString(R.string.cloud_login_wrong_pw), ShadowToast.getTextOfLatestToast());
		assertEquals("", Util.getPreference(app, "access_token"));

		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.edt_pw)).setText(PASSWORD);
		screen.findViewById(R.id.layout_login).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.login_succeeded), ShadowToast.getTextOfLatestToast());
		assertTrue(Util.getPreference(app, "access_token").length() > 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_sync).getVisibility());
		assertEquals(EMAIL, Util.getPreference(app, "cloud_auto_save_id"));
	}

	@Test
	public void readingsStoredOnOneInstallReachAnotherThroughTheCloud() throws Exception {
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 142;
		reading._createdate = 1700000000;
		reading._createdate_iso8601 = Util.getCloudDate(reading._createdate);
		reading._memo = "after the run";
		((SmartlogApp) app).getDatabase().insert(reading, false);
		syncNow(cloudScreen(PASSWORD));
		assertEquals(1, server.readings(EMAIL));

		// another phone: a new database and new preferences, the same account
		app.deleteDatabase(DBHelper.DATABASE_NAME);
		app.getSharedPreferences(Util.PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		syncNow(cloudScreen(PASSWORD));
		ArrayList<GlucoseDataEx> rows = ((SmartlogApp) app).getDatabase().export(UNIT.GLUCOSE.MGDL);
		assertEquals(1, rows.size());
		assertEquals(142, rows.get(0)._glucose_data, 0.1);
		assertEquals(1700000000, rows.get(0)._createdate);
		assertEquals("after the run", rows.get(0)._memo);
	}

	@Test
	public void anExpiredAccessTokenIsRenewedAndTheSyncGoesOn() throws Exception {
		View screen = cloudScreen(PASSWORD);
		String token = Util.getPreference(app, "access_token");
		server.expireAccessTokens();
		syncNow(screen);
		assertNotEquals(token, Util.getPreference(app, "access_token"));
		assertTrue(Util.getPreferenceBool(app, "cloud_once_synced", false));
	}

	@Test
	public void automaticSyncRunsOnTheSyncServicesTimer() throws Exception {
		Robolectric.buildService(SmartLogSyncService.class).create();
		View screen = cloudScreen(PASSWORD);
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 98;
		reading._createdate = 1700000000;
		((SmartlogApp) app).getDatabase().insert(reading, false);

		screen.findViewById(R.id.chk_auto_sync).performClick();	// the timer starts: a first sync 5 s on
		await(() -> server.readings(EMAIL) == 1);
		await(() -> Util.getPreference(app, "cloud_last_sync").equals(((TextView) screen.findViewById(R.id.txt_last_sync)).getText().toString()));
	}

	@Test
	public void theServersNoticeIsShownUntilConfirmedAndItsMeterCatalogueStored() throws Exception {
		server.notice(new JSONObject().put("idx", 7).put("version", 1).put("language", "en").put("country", "US").put("mcc", "")
				.put("type", "S").put("title", "Maintenance").put("body", "<html><body>Closed on Sunday</body></html>"));
		server.device(iotMeter());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> main.getFragmentManager().findFragmentByTag("notice") != null);
		DBProc db = ((SmartlogApp) app).getDatabase();
		assertEquals("caresens_n_iot", db.querySupportedDevice("gl").get(0)._product_id);
		assertEquals("user", Util.getPreference(app, "PREF_THINGPLUG_USERNAME"));

		((DialogNotice) main.getFragmentManager().findFragmentByTag("notice")).getDialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals(0, db.queryNotice("US", "en", false).size());
	}

	/** The catalogue's IoT meter, as the server gives it. */
	static JSONObject iotMeter() throws Exception {
		return new JSONObject().put("id", "caresens_n_iot").put("type", "gl").put("name", "IoT meter").put("maker", "Maker")
				.put("maker_site", "maker.example").put("serial_prefix", "NI").put("connect_bluetooth_flag", 0).put("connect_nfc_flag", 0)
				.put("connect_cable_flag", 0).put("connect_iot_flag", 1).put("version", 1).put("deleted", 0).put("ble_type", 0)
				.put("sort", 1).put("mcc", "310").put("image", "").put("image_thumb", "").put("remarks", "user/pass");
	}
}
