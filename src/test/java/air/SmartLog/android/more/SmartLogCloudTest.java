/*
 * Exercises the cloud sync screens, the sync service, terms, notices and IoT meter registration
 * against a CloudServer started for each test with one account. Most tests build MainActivity,
 * switch to a screen, press its buttons and then poll with await, which idles the main looper
 * until a condition holds, because the screens do their network work on other threads and report
 * by toast or by changing preferences. A test that builds SmartLogSyncService keeps it in sync so
 * tearDown can destroy it before the server stops. await is static and is also used by the
 * SensDiary and clinic tests.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.AgreementActivity;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.QRCodeActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartLogSyncService;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBHelper;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogNotice;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cloud.CloudServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The SmartLog cloud screens against the local replacement of the cloud server. */
@RunWith(RobolectricTestRunner.class)
public class SmartLogCloudTest {
	static final String EMAIL = "kim@smartlog.example";
	static final String PASSWORD = "s3cret";

	CloudServer server;
	ServiceController<SmartLogSyncService> sync;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CloudServer().start();
		server.account(EMAIL, PASSWORD, true);
	}

	@After
	public void tearDown() {
		if (sync != null) sync.destroy();	// its timer stops before the server does
		server.stop();
	}

	/** Runs the main looper until done holds (the screens work on threads of their own). */
	static void await(Callable<Boolean> done) throws Exception {
		// The condition is checked before each round, so one already true returns at once;
		// otherwise the looper is idled and the thread sleeps 20 ms, failing with "timed out" once
		// about 15 s have passed.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** MainActivity with the cloud screen on top, logged in with password when it is given. */
	View cloudScreen(String password) throws Exception {
		// A new activity on each call, so each call gets a fresh cloud screen; any database or
		// preference state must be set up before this.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new SmartLogCloudFragment());
		final View screen = main.getCurrentFragment().getView();
		// With null the screen is returned logged out.
		if (password != null) login(screen, password);
		return screen;
	}

	static void login(View screen, String password) throws Exception {
		((EditText) screen.findViewById(R.id.edt_id)).setText(EMAIL);
		((EditText) screen.findViewById(R.id.edt_pw)).setText(password);
		// Reset so the wait ends only on the toast this login raises.
		ShadowToast.reset();
		screen.findViewById(R.id.layout_login).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	void syncNow(View screen) throws Exception {
		ShadowToast.reset();
		screen.findViewById(R.id.layout_sync).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast at the end of a sync must be the success message; any other toast fails the
		// test.
		assertEquals(app.getString(R.string.sync_succeeded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInWithTheServersAccountAndAWrongPasswordIsRefused() throws Exception {
		View screen = cloudScreen("wrong");
		assertEquals(app.getString(R.string.cloud_login_wrong_pw), ShadowToast.getTextOfLatestToast());
		// A refused login leaves the access token preference empty.
		assertEquals("", Util.getPreference(app, "access_token"));

		login(screen, PASSWORD);
		assertEquals(app.getString(R.string.login_succeeded), ShadowToast.getTextOfLatestToast());
		assertTrue(Util.getPreference(app, "access_token").length() > 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_sync).getVisibility());
		// A successful login stores the token, shows the sync control and remembers the e-mail
		// used.
		assertEquals(EMAIL, Util.getPreference(app, "cloud_auto_save_id"));
	}

	@Test
	public void readingsStoredOnOneInstallReachAnotherThroughTheCloud() throws Exception {
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 142;
		reading._createdate = 1700000000;
		// The cloud date string is derived from createdate by Util.getCloudDate, so both forms
		// describe the same moment.
		reading._createdate_iso8601 = Util.getCloudDate(reading._createdate);
		reading._memo = "after the run";
		((SmartlogApp) app).getDatabase().insert(reading, false);
		// a meter's reading, uploaded with no status and no control solution field
		GlucoseDataEx meter = new GlucoseDataEx();
		meter._manual = "N";
		meter._device_id = "M100";
		meter._device_id_from = "G";
		meter._glucose_data = 251;
		meter._flag_hilow = 1;
		meter._event = 3;
		meter._createdate = 1699990000;
		meter._createdate_iso8601 = Util.getCloudDate(meter._createdate);
		((SmartlogApp) app).getDatabase().insert(meter, false);
		// The first install logs in and syncs, which uploads both rows; the server then counts two
		// readings for the account.
		syncNow(cloudScreen(PASSWORD));
		assertEquals(2, server.readings(EMAIL));

		// another phone: a new database and new preferences, the same account
		app.deleteDatabase(DBHelper.DATABASE_NAME);
		// Clearing the preferences as well drops the access token and sync state, so the second
		// cloud screen must log in again and download everything.
		app.getSharedPreferences(Util.PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		syncNow(cloudScreen(PASSWORD));
		ArrayList<GlucoseDataEx> rows = ((SmartlogApp) app).getDatabase().export(UNIT.GLUCOSE.MGDL);
		// The export lists the newer reading (1700000000) before the meter's (1699990000), so
		// index 0 is the manual reading.
		assertEquals(2, rows.size());
		assertEquals(142, rows.get(0)._glucose_data, 0.1);
		assertEquals(1700000000, rows.get(0)._createdate);
		assertEquals("after the run", rows.get(0)._memo);
		assertEquals("M100", rows.get(1)._device_id);
		assertEquals("G", rows.get(1)._device_id_from);
		assertEquals(1, rows.get(1)._flag_hilow);
		assertEquals(3, rows.get(1)._event);
	}

	@Test
	public void anExpiredAccessTokenIsRenewedAndTheSyncGoesOn() throws Exception {
		View screen = cloudScreen(PASSWORD);
		String token = Util.getPreference(app, "access_token");
		// Makes the server refuse the token already held, so the sync has to obtain a new one
		// before it can succeed.
		server.expireAccessTokens();
		syncNow(screen);
		assertNotEquals(token, Util.getPreference(app, "access_token"));
		// This flag is expected only after a completed sync, showing the sync went on after the
		// renewal.
		assertTrue(Util.getPreferenceBool(app, "cloud_once_synced", false));
	}

	@Test
	public void automaticSyncRunsOnTheSyncServicesTimer() throws Exception {
		// The service must exist before the box is checked, since its timer runs the automatic
		// sync; tearDown destroys it.
		sync = Robolectric.buildService(SmartLogSyncService.class).create();
		View screen = cloudScreen(PASSWORD);
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 98;
		reading._createdate = 1700000000;
		((SmartlogApp) app).getDatabase().insert(reading, false);

		screen.findViewById(R.id.chk_auto_sync).performClick();	// the timer starts: a first sync 5 s on
		// Polls until the timer's sync has uploaded the one reading stored.
		await(() -> server.readings(EMAIL) == 1);
		await(() -> Util.getPreference(app, "cloud_last_sync").length() > 0);	// downloaded too: the sync is over
		// The last-sync label on the screen must end up showing the stored last-sync value.
		await(() -> Util.getPreference(app, "cloud_last_sync").equals(((TextView) screen.findViewById(R.id.txt_last_sync)).getText().toString()));
	}

	@Test
	public void syncTermsAcceptedReachTheServerAtLogin() throws Exception {
		// Two terms, one common and one for sync; only the sync one is expected on the sync terms
		// screen.
		server.agreement(term(11, "common"));
		server.agreement(term(12, "sync"));
		Robolectric.buildActivity(AgreementActivity.class).setup();	// the first run stores the server's terms
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new WebSyncFragment());
		main.getCurrentFragment().getView().findViewById(R.id.btn_smartlog).performClick();	// the sync terms come first
		View terms = main.getCurrentFragment().getView();
		// One entry, so the list holds only the sync term and not the common one.
		assertEquals(1, ((ListView) terms.findViewById(R.id.list_agreement)).getAdapter().getCount());
		terms.findViewById(R.id.chk_agree_all).performClick();
		terms.findViewById(R.id.btn_agree).performClick();

		assertTrue(main.getCurrentFragment() instanceof SmartLogCloudFragment);
		login(main.getCurrentFragment().getView(), PASSWORD);
		// The acceptance reaches the server after login on another thread, hence the wait until
		// the server's history holds one entry.
		await(() -> server.history(EMAIL).length() == 1);
		// The entry names the sync term (idx 12) with an agree flag of 1.
		assertEquals(12, server.history(EMAIL).getJSONObject(0).getInt("idx"));
		assertEquals(1, server.history(EMAIL).getJSONObject(0).getInt("agree_flag"));
	}

	/**
	 * Builds a term in the shape handed to the server's agreement list; idx also forms its type
	 * and title, e.g. idx 11 gives T11 and Terms 11.
	 */
	static JSONObject term(int idx, String agreeType) throws Exception {
		return new JSONObject().put("idx", idx).put("version", 1).put("language", "en").put("country", "US").put("mcc", "")
				.put("type", "T" + idx).put("title", "Terms " + idx).put("body", "...").put("confirm", "").put("effective_date", "2024-01-01")
				.put("required", "required").put("agree_type", agreeType).put("service_code", "");
	}

	@Test
	public void anIoTMeterRegisteredByQRCodeIsListedSyncsEveryTenSecondsAndIsDisconnected() throws Exception {
		server.device(iotMeter());
		server.meter("NI2400001", "483920");
		// The QR activity opens the camera, so the permission is granted before anything is
		// started.
		shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
		sync = Robolectric.buildService(SmartLogSyncService.class).create();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final DBProc db = ((SmartlogApp) app).getDatabase();
		// The meter catalogue is fetched on start; registering needs the IoT meter to be known
		// first.
		await(() -> db.hasSupportedIoTDevice());

		// the meter's QR code, read by the camera
		main.switchContent(AccessoryDetailFragment.newInstance(false, "caresens_n_iot", "gl", "310"));
		main.getCurrentFragment().getView().findViewById(R.id.btn_activate_with_qrcode).performClick();
		// The detail screen launches the scanner for a result; its intent is reused both to build
		// the scanner and to deliver the result back.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		QRCodeActivity camera = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
		showQRCode(camera, "483920");
		// Delivering the scanner's result by hand is what moves the app on to the activation
		// screen.
		shadowOf(main).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertTrue(main.getCurrentFragment() instanceof ActivateIoTMeterFragment);

		// register: log in, then verify the meter with the number read
		main.getCurrentFragment().getView().findViewById(R.id.btn_register_2).performClick();
		View login = main.getCurrentFragment().getView();
		((EditText) login.findViewById(R.id.edt_id)).setText(EMAIL);
		((EditText) login.findViewById(R.id.edt_pw)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// Login and verification each go through the server on other threads, so the test waits
		// for each next screen to appear.
		await(() -> main.getCurrentFragment() instanceof VerifyIoTMeterFragment);
		main.getCurrentFragment().getView().findViewById(R.id.btn_ok).performClick();
		await(() -> main.getCurrentFragment() instanceof AccessoryFragment);
		assertEquals("caresens_n_iot", db.queryRegisteredDevice("NI2400001")._product_id);
		// Registration is recorded both locally, with the catalogue's product id, and on the
		// server, where the account becomes an owner of the serial.
		assertTrue(server.owners("NI2400001").contains(EMAIL));

		// its readings come down on the ten-second sync
		server.measure("NI2400001", meterReading());
		// The reading reaches the database only through the service's periodic sync, so this waits
		// until the export holds exactly one row.
		await(() -> db.export(UNIT.GLUCOSE.MGDL).size() == 1);

		main.switchContent(AccessoryDetailFragment.newInstance(true, "NI2400001", "gl", "310"));
		main.getCurrentFragment().getView().findViewById(R.id.btn_disconnect_current_user).performClick();
		// The confirm dialog is added through a pending transaction, so the looper is idled before
		// it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals(null, db.queryRegisteredDevice("NI2400001"));
		// Disconnecting removes the meter locally and drops the account from the server's owners.
		assertFalse(server.owners("NI2400001").contains(EMAIL));
	}

	/** A camera frame (640x480 luminance) with the QR code of text at its top left. */
	static void showQRCode(QRCodeActivity activity, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		// The frame is built to the camera's own preview size so the scanner receives it at the
		// size it expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR code is a square as tall as the frame, e.g. 480 × 480 in a 640 × 480 preview.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// A luminance plane of width × height bytes followed by half as many chroma bytes, e.g.
		// 640 × 480 × 3 / 2 = 460800; only the luminance plane is drawn on.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Filled with 255 so the frame is white except for the code's dark modules.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < size.height; y++) {
			// Row y of the luminance plane starts at y × width; each set module of the code is
			// written as 0, black.
			for (int x = 0; x < size.height; x++) if (qr.get(x, y)) frame[y * size.width + x] = 0;
		}
		// Hands the frame to the activity's preview callback as if the camera had captured it.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	static JSONObject meterReading() throws Exception {
		// A reading as the server reports it for the meter: the glucose part names the same serial
		// and a value of 117 mg/dL, with empty status and control solution.
		return new JSONObject()
				.put("event", new JSONObject().put("measurement_date_time", "2024-03-01T08:00:00+0000").put("create_from", "iot")
						.put("update_date_time", "2024-03-01 08:00:05").put("status", "").put("device_id_from", ""))
				.put("glucose", new JSONObject().put("glucose_value", 117).put("glucose_unit", "mg/dL").put("data_type", "meter")
						.put("device_id", "NI2400001").put("seq_number", 1).put("control_solution", "").put("nomark", "none")
						.put("meal_idx", 0).put("high_low", "none"));
	}

	@Test
	public void theServersNoticeIsShownUntilConfirmedAndItsMeterCatalogueStored() throws Exception {
		server.notice(new JSONObject().put("idx", 7).put("version", 1).put("language", "en").put("country", "US").put("mcc", "")
				.put("type", "S").put("title", "Maintenance").put("body", "<html><body>Closed on Sunday</body></html>"));
		// Also gives the server a catalogue holding the IoT meter, checked after startup.
		server.device(iotMeter());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The notice is fetched on start, so the test waits for its dialog fragment.
		await(() -> main.getFragmentManager().findFragmentByTag("notice") != null);
		DBProc db = ((SmartlogApp) app).getDatabase();
		assertEquals("caresens_n_iot", db.querySupportedDevice("gl").get(0)._product_id);
		// The catalogue entry's remarks, user/pass, yield the stored username user.
		assertEquals("user", Util.getPreference(app, "PREF_THINGPLUG_USERNAME"));

		((DialogNotice) main.getFragmentManager().findFragmentByTag("notice")).getDialog().findViewById(R.id.btn_confirm).performClick();
		// After confirming, queryNotice returns no notice for US and en.
		assertEquals(0, db.queryNotice("US", "en", false).size());
	}

	/** The catalogue's IoT meter, as the server gives it. */
	static JSONObject iotMeter() throws Exception {
		// The IoT meter entry: type gl, serial prefix NI and mcc 310 match the serials and lookups
		// used in the tests, and only the IoT connection flag is set.
		return new JSONObject().put("id", "caresens_n_iot").put("type", "gl").put("name", "IoT meter").put("maker", "Maker")
				.put("maker_site", "maker.example").put("serial_prefix", "NI").put("connect_bluetooth_flag", 0).put("connect_nfc_flag", 0)
				.put("connect_cable_flag", 0).put("connect_iot_flag", 1).put("version", 1).put("deleted", 0).put("ble_type", 0)
				.put("sort", 1).put("mcc", "310").put("image", "").put("image_thumb", "").put("remarks", "user/pass");
	}
}
