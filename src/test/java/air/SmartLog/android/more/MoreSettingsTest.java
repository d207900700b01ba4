/*
 * Exercises each settings screen under the More tab through its real buttons and text fields.
 * After each step it checks the value in the database's UserConfig, the application's in-memory
 * copy, or the preferences read through Util. The static helpers open, openFrom, more, type and
 * click are shared with HelpAndVersionTest. click idles the main looper after every click, so
 * fragment transactions and posted work finish before the next screen is read. Permission prompts
 * are answered by calling onRequestPermissionsResult directly with request code 1. Glucose values
 * entered in mmol/L are checked as the mg/dL numbers they are stored as.
 */
package air.SmartLog.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.SmsInfo;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.MoreFragment;
import air.SmartLog.android.pedometer.StepService;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** A value changed on each of the More tab's settings screens is stored, and read back where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
	private MainActivity main;
	private SmartlogApp app;

	@Before
	public void setUp() {
		// A new activity for each test, so navigation left by one test does not carry over; the
		// database and preferences are checked only after each test writes them.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = (SmartlogApp) main.getApplication();
	}

	/** Shows fragment on the current tab, as the More tab's buttons do. */
	static View open(MainActivity main, BaseContainerFragment fragment) {
		// switchContent alone does not show the fragment's view; idling the looper runs the
		// transaction so getView is non-null.
		main.switchContent(fragment);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment.getView();
	}

	/** Clicks button on screen and answers the screen it opens. */
	static View openFrom(MainActivity main, View screen, int button) {
		// Relies on click idling the looper, so the fragment the button opened is already current
		// when its view is read.
		click(screen, button);
		return main.getCurrentFragment().getView();
	}

	/** The More tab's first screen, as its tab button shows it. */
	static View more(MainActivity main) {
		// Selects the More tab, then steps back until its root screen is on top, since earlier
		// steps may have left deeper screens open on that tab.
		main.findViewById(R.id.tab4).performClick();
		while (!(main.getCurrentFragment() instanceof MoreFragment)) main.backFragment();
		return main.getCurrentFragment().getView();
	}

	/**
	 * Same as the static openFrom, bound to this test's activity.
	 */
	private View openFrom(View screen, int button) {
		return openFrom(main, screen, button);
	}

	static void type(View screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Both the click and the work it posts finish before this returns.
	 */
	static void click(View screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unitsAndTargetsAreStoredInUserConfigAsTheReportsReadThem() {
		// The pedometer row is hidden because developer mode is off by default.
		View personal = openFrom(more(main), R.id.btn_userinfo);
		assertEquals(View.GONE, personal.findViewById(R.id.layout_pedometer).getVisibility());	// developer mode only
		View units = openFrom(personal, R.id.btn_unit);
		click(units, R.id.rdo_mmol);
		click(units, R.id.rdo_lbs);
		click(units, R.id.btn_back);
		// The unit is checked in the stored row, and the weight unit in the application's copy, so
		// both places were updated when leaving the screen.
		UserConfig stored = app.getDatabase().queryConfig();
		assertEquals(UNIT.GLUCOSE_MMOLL, stored._s_glucose_unit);
		assertEquals(UNIT.WEIGHT.LBS, app.getUserConfig()._weight_unit);

		// entered in mmol/L, kept in mg/dL, shown again in mmol/L
		View targets = openFrom(more(main), R.id.btn_medical);
		// The target screen labels its fields with the unit just chosen, so the numbers typed
		// below are read as mmol/L.
		assertEquals(UNIT.GLUCOSE_MMOLL, ((TextView) targets.findViewById(R.id.txt_glucose_unit)).getText().toString());
		type(targets, R.id.edt_target_low, "4.0");
		type(targets, R.id.edt_target_hi, "9.0");
		type(targets, R.id.edt_low, "3.5");
		type(targets, R.id.edt_target_ketone, "1.5");
		type(targets, R.id.edt_target_weight, "150");
		click(targets, R.id.btn_back);
		stored = app.getDatabase().queryConfig();
		// Stored at 18 mg/dL per mmol/L: 4.0 becomes 72, 9.0 becomes 162 and 3.5 becomes 63.
		// Ketone and weight targets are kept as typed.
		assertEquals(72, stored._target_glucose_l);
		assertEquals(162, stored._target_glucose_h);
		assertEquals(63, stored._glucose_l);
		assertEquals(1.5, stored._target_ketone, 0);
		assertEquals(150, stored._target_weight, 0);
		// Read back through the config in mmol/L, the same 4.0 and 9.0 that were typed.
		assertEquals(4.0, app.getUserConfig().getTargetL(), 0);
		assertEquals(9.0, app.getUserConfig().getTargetH(), 0);
		// The save succeeded, so going back left the target screen.
		assertFalse(main.getCurrentFragment() instanceof TargetFragment);
	}

	@Test
	public void targetsOutOfOrderAreRefused() {
		View targets = openFrom(more(main), R.id.btn_medical);
		// A low target above the high target is rejected with warning 21 when the user goes back.
		type(targets, R.id.edt_target_low, "150");
		type(targets, R.id.edt_target_hi, "120");
		click(targets, R.id.btn_back);
		assertEquals(main.getString(R.string.ValidationWarningPopup_21), ShadowToast.getTextOfLatestToast());
		type(targets, R.id.edt_target_low, "80");
		// With the targets fixed, a low limit of 90 above the low target of 80 is rejected with
		// warning 22.
		type(targets, R.id.edt_low, "90");
		click(targets, R.id.btn_back);
		assertEquals(main.getString(R.string.ValidationWarningPopup_22), ShadowToast.getTextOfLatestToast());
		// Neither refused save reached the database, so it still holds the earlier 80 and 180, and
		// the screen stays open.
		assertEquals(80, app.getDatabase().queryConfig()._target_glucose_l);
		assertEquals(180, app.getDatabase().queryConfig()._target_glucose_h);
		assertTrue(main.getCurrentFragment() instanceof TargetFragment);
	}

	@Test
	public void userInformationIsStoredForTheReport() {
		// The first btn_userinfo is on the More tab and opens the personal screen; the second, on
		// that screen, opens the user information form.
		View info = openFrom(openFrom(more(main), R.id.btn_userinfo), R.id.btn_userinfo);
		type(info, R.id.edt_familyname, "Kim");
		type(info, R.id.edt_name, "Mina");
		click(info, R.id.rdo_female);
		click(info, R.id.txt_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 here is the month that Util.getTimeMillis receives as
		// 5.
		picker.getDatePicker().updateDate(1980, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(info, R.id.btn_back);

		UserConfig stored = app.getDatabase().queryConfig();
		assertEquals("Kim", stored._family_name);
		assertEquals("Mina", stored._name);
		assertEquals(UNIT.GENDER_FEMALE, stored._gender);
		assertEquals(Util.getTimeMillis(1980, 5, 17), stored._birthday);
		assertEquals("Mina", app.getUserConfig()._name);
	}

	@Test
	public void gkiSettingsAreStoredAndTurnOnTheGkiTarget() {
		View gki = openFrom(openFrom(more(main), R.id.btn_userinfo), R.id.btn_gki);
		// Automatic GKI generation cannot be switched on until GKI itself is on.
		assertFalse(gki.findViewById(R.id.btn_gki_auto_generation).isEnabled());
		click(gki, R.id.btn_gki);
		click(gki, R.id.btn_gki_auto_generation);
		assertTrue(Util.getPreferenceBool(main, "PREF_IS_GKI_ON", false));
		assertTrue(Util.getPreferenceBool(main, "PREF_IS_GKI_AUTO_GENERATE_ON", false));

		click(gki, R.id.layout_gki_calculation_time);
		Dialog time = ShadowDialog.getLatestDialog();
		time.findViewById(R.id.radio_30_minutes).performClick();
		time.findViewById(R.id.img_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The 30-minute choice is stored as index 2 and shown as its label once the dialog is
		// closed.
		assertEquals(2, Util.getPreferenceInt(main, "PREF_GKI_CALCULATE_TIME_IDX", 0));
		assertEquals(main.getString(R.string.gki_within_30_minutes), ((TextView) gki.findViewById(R.id.txt_gki_calculation_time_value)).getText().toString());

		View targets = openFrom(more(main), R.id.btn_medical);
		// With GKI on, the target screen shows its GKI section.
		assertEquals(View.VISIBLE, targets.findViewById(R.id.layout_gki).getVisibility());
	}

	@Test
	public void readAloudAndBackgroundRunningAfterTheLocationPermission() {
		View others = openFrom(openFrom(more(main), R.id.btn_userinfo), R.id.btn_others);
		click(others, R.id.btn_tts);
		assertTrue(Util.getPreferenceBool(main, "tts_on", false));

		// background running asks for location all the time first
		click(others, R.id.btn_background_running);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog asks for background location and does not yet turn the service on,
		// so the preference stays 0.
		assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, Util.getPreferenceInt(main, "ble_service_on", 0));
		// Answers the request as granted for both location permissions, which switches the service
		// preference to 1, selects the button and broadcasts the start action.
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(1, Util.getPreferenceInt(main, "ble_service_on", 0));
		assertTrue(others.findViewById(R.id.btn_background_running).isSelected());
		assertEquals("air.SmartLog.android.INTENT_START_BLE_SERVICE", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void bluetoothMealFlags() {
		Util.setPreference(main, "mcc", "450");	// the meters screen offers these settings on Korean networks
		View ble = openFrom(openFrom(more(main), R.id.btn_accessory), R.id.btn_bluetooth_setting);
		// Turning the post-meal flag off also hides the post-meal choice; picking fasting stores
		// flag value 3.
		click(ble, R.id.btn_ble_flag_postmeal);
		assertFalse(Util.getPreferenceBool(main, "ble_meter_postmeal_on", true));
		assertEquals(View.GONE, ble.findViewById(R.id.rdo_postmeal).getVisibility());
		click(ble, R.id.rdo_fasting);
		assertEquals(3, Util.getPreferenceInt(main, "ble_meter_default_flag", 0));

		// A new BluetoothSettingFragment shows both stored values again when it is opened.
		ble = open(main, new BluetoothSettingFragment());
		assertFalse(ble.findViewById(R.id.btn_ble_flag_postmeal).isSelected());
		assertTrue(((android.widget.RadioButton) ble.findViewById(R.id.rdo_fasting)).isChecked());
	}

	@Test
	public void insulinSettingsAreLockedByThePasswordAndStoredInMgdl() {
		View more = more(main);
		assertEquals("2.7.8", ((TextView) more.findViewById(R.id.txt_current_version)).getText().toString());
		// Insulin settings start locked; a wrong password shows LoginPopup_10 and leaves
		// insulin_unlock false.
		assertEquals(View.VISIBLE, more.findViewById(R.id.imgbtn_insulin_lock).getVisibility());
		click(more, R.id.btn_insulin_setting);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_pw)).setText("isens");
		dialog.findViewById(R.id.btn_password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.LoginPopup_10), ShadowToast.getTextOfLatestToast());
		assertFalse(Util.getPreferenceBool(main, "insulin_unlock", false));
		((EditText) dialog.findViewById(R.id.edt_pw)).setText("isens2015");
		dialog.findViewById(R.id.btn_password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Util.getPreferenceBool(main, "insulin_unlock", false));
		assertEquals(View.VISIBLE, more.findViewById(R.id.imgbtn_insulin_unlock).getVisibility());

		// Switches the stored glucose unit to mmol/L on a copy, passing the stored weight and
		// blood pressure units back through their setters. The application config is then reloaded
		// so the insulin screen reads the new unit.
		UserConfig mmol = app.getUserConfig().copy();
		mmol.setGlucoseUnit(UNIT.GLUCOSE_MMOLL);
		mmol.setWeightUnit(mmol._s_weight_unit);
		mmol.setBloodUnit(mmol._s_blood_pressure_unit);
		app.getDatabase().update(mmol);
		app.setUserConfig(app.getDatabase().queryConfig());
		View insulin = openFrom(more, R.id.btn_insulin_setting);
		type(insulin, R.id.edt_insulin_setting_carb, "12");
		type(insulin, R.id.edt_insulin_setting_ratio, "2.8");
		click(insulin, R.id.btn_confirm);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The carb ratio is kept as typed; the sensitivity of 2.8 mmol/L is stored in mg/dL: 2.8
		// times 18 is 50.4, stored as 50.
		assertEquals("12", Util.getPreference(main, "insulin_cal_carb_ratio"));
		assertEquals(50f, Util.getPreferenceFloat(main, "insulin_cal_sensitivity", 0f), 0);
	}

	@Test
	public void thePedometerOfDeveloperModeStartsAndStops() {
		// The flag is static and outlives this test, so finally puts it back whether or not an
		// assertion fails.
		MainActivity._isDeveloperMode = true;
		try {
			View personal = openFrom(more(main), R.id.btn_userinfo);
			click(personal, R.id.pedometer_enable);	// the step counter asks for activity recognition first
			assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
			// Until the permission is granted, the pedometer preference stays false.
			assertFalse(Util.getPreferenceBool(main, "PREF_IS_PEDOMETER_ENABLE", true));
			// The grant is made on the shadow as well as reported to the activity, so any later
			// permission check sees it.
			shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
			main.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACTIVITY_RECOGNITION }, new int[] { PackageManager.PERMISSION_GRANTED });
			assertTrue(Util.getPreferenceBool(main, "PREF_IS_PEDOMETER_ENABLE", false));
			// Other services may have been started first; skips them until the StepService start
			// is found.
			Intent started = shadowOf(main).getNextStartedService();
			while (!StepService.class.getName().equals(started.getComponent().getClassName())) started = shadowOf(main).getNextStartedService();
			StepService service = Robolectric.buildService(StepService.class).create().get();
			assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, service.getForegroundServiceType());	// counts all day

			// A second click turns the pedometer off, and the service stops itself.
			click(personal, R.id.pedometer_enable);
			assertFalse(Util.getPreferenceBool(main, "PREF_IS_PEDOMETER_ENABLE", true));
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			MainActivity._isDeveloperMode = false;
		}
	}

	@Test
	public void smsRecipientsAndSwitch() {
		// the SMS screen follows the SMS permission granted on the share screen
		openFrom(more(main), R.id.btn_share);
		// Reporting the SMS permission as granted moves the share tab on to the SMS screen, which
		// becomes the current fragment.
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.SEND_SMS }, new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		View sms = main.getCurrentFragment().getView();
		click(sms, R.id.chk_sms);
		type(sms, R.id.edt_name, "Mom");
		type(sms, R.id.edt_telno, "01012345678");
		// Adding a recipient stores one row with the number as typed, and the switch clicked above
		// has set sms_share.
		click(sms, R.id.btn_add);
		assertTrue(Util.getPreferenceBool(main, "sms_share", false));
		ArrayList<SmsInfo> list = app.getDatabase().querySms();
		assertEquals(1, list.size());
		assertEquals("01012345678", list.get(0).telno);

		// Deleting removes the only recipient from the database.
		click(sms, R.id.btn_delete);
		assertEquals(0, app.getDatabase().querySms().size());
	}
}
