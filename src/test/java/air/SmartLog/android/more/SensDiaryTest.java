/*
 * Checks SensDiary's login, export and import on WebSyncFragment against a SensDiaryServer started
 * for each test with a single account. setUp opens the sync screen and presses its SensDiary
 * button; login() then presses import or export, fills in the DialogSensdiaryLogin dialog and
 * waits for the resulting toast, reusing SmartLogCloudTest's polling await. One test shows a
 * refused login; the other exports a stored reading, deletes the database, imports the reading
 * back and compares its fields.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBHelper;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogSensdiaryLogin;
import air.SmartLog.android.http.ApacheHttpTestRunner;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import sensdiary.SensDiaryServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** SensDiary's import and export against the local replacement of its server. */
@RunWith(ApacheHttpTestRunner.class)
public class SensDiaryTest {
	/**
	 * The only account the server knows; setUp registers it, and the wrong-password test relies on
	 * it.
	 */
	static final String USER = "minji";
	static final String PASSWORD = "diary1";

	SensDiaryServer server;
	Context app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new SensDiaryServer().start();
		server.account(USER, PASSWORD);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new WebSyncFragment());
		main.getCurrentFragment().getView().findViewById(R.id.btn_sensediary).performClick();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Presses the screen's button, and logs in on the dialog it opens; the dialog, or null once it is closed. */
	Dialog login(int button, String password) throws Exception {
		main.getCurrentFragment().getView().findViewById(button).performClick();
		// Idling commits the dialog fragment, so it can be found by its tag just below.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogSensdiaryLogin) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		((EditText) dialog.findViewById(R.id.edt_id)).setText(USER);
		((EditText) dialog.findViewById(R.id.edt_pw)).setText(password);
		// Reset so the wait below ends only on the toast this login raises.
		ShadowToast.reset();
		dialog.findViewById(R.id.btn_login).performClick();
		SmartLogCloudTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Once the dialog's fragment is gone the dialog has closed, which login() reports as null.
		return main.getFragmentManager().findFragmentByTag("dialog") == null ? null : dialog;
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheDialogStays() throws Exception {
		Dialog dialog = login(R.id.btn_import, "wrong");
		assertEquals(app.getString(R.string.SENSEDIARY_MSG06), ShadowToast.getTextOfLatestToast());
		assertEquals(true, dialog.isShowing());
	}

	@Test
	public void exportedReadingsComeBackOnImport() throws Exception {
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._manual = "Y";
		reading._glucose_data = 142;
		reading._createdate = 1700000000;
		reading._event = 2;	// after breakfast
		reading._flag_meal = 1;
		reading._carb = 60;
		reading._exercise = 2;
		reading._exercise_time = 30;
		((SmartlogApp) app).getDatabase().insert(reading, false);

		// Export sends the stored reading; the server keeps the diary per user, read back below.
		login(R.id.btn_export, PASSWORD);
		assertEquals(app.getString(R.string.SENSEDIARY_MSG04), ShadowToast.getTextOfLatestToast());
		JSONArray diary = server.diary(USER);
		assertEquals(1, diary.length());
		// The glucose value comes back from the server as a decimal string.
		assertEquals("142.0", diary.getJSONObject(0).getJSONObject("glu").getString("val"));

		// With the database file deleted, the imported row is the only one left to compare.
		app.deleteDatabase(DBHelper.DATABASE_NAME);
		login(R.id.btn_import, PASSWORD);
		assertEquals(app.getString(R.string.sync_succeeded), ShadowToast.getTextOfLatestToast());
		// Exported in mg/dL, so 142 is compared directly.
		ArrayList<GlucoseDataEx> rows = ((SmartlogApp) app).getDatabase().export(UNIT.GLUCOSE.MGDL);
		assertEquals(1, rows.size());
		GlucoseDataEx back = rows.get(0);
		// Imported rows carry "SensDiary" as their device id.
		assertEquals("SensDiary", back._device_id);
		assertEquals(142, back._glucose_data, 0.1);
		assertEquals(1700000000, back._createdate);
		assertEquals(2, back._event);
		assertEquals(1, back._flag_meal);
		assertEquals(60, back._carb);
		assertEquals(2, back._exercise);
		assertEquals(30, back._exercise_time);
	}
}
