/*
 * Robolectric tests of the screen that lists the readings of a meter download. The helper
 * `download` sets up the app state the screen reads: the product ID and type, a registered serial,
 * two readings in the database, and the download list. It then builds DownloadResultActivity. Each
 * test edits or confirms the list and presses OK, then checks what reached the glucose_data table
 * through NfcDownloadTest.readings, or, for an unknown model, follows the flow into MainActivity's
 * model list.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static air.SmartLog.android.NfcDownloadTest.readings;
import static air.SmartLog.android.otg.SmartLogOtgActivityTest.waitFor;

import air.SmartLog.android.ble.GlucoseBleService;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.dialog.DialogConfirm;
import air.SmartLog.android.more.AccessoryFragment;
import air.SmartLog.android.more.AccessoryListFragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DownloadResultActivityTest {
	/**
	 * The Robolectric application, cast to SmartlogApp so the helpers can set product, serial and
	 * download state and reach the database.
	 */
	private final SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();

	/** two readings of a registered meter (of the model given, or none known), stored by a download and handed to the result screen */
	private DownloadResultActivity download(String model) {
		// A null model stands for a meter of no known model, which the last test relies on.
		app.setProductID(model);
		app.setProductType("gl");
		DBProc db = app.getDatabase();
		// The serial is made known to the database before readings that carry it are inserted and
		// before the app is told it is the current serial.
		db.availDevice("GM0000000001", "gl", null);
		app.setSerial("GM0000000001");
		ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
		SQLiteDatabase database = db.openDatabase();
		for (int i = 0; i < 2; i++) {
			GlucoseData data = new GlucoseData();
			data._device_id = "GM0000000001";
			// Creation times are in seconds and one hour apart: 1714550000 for the first reading
			// and 1714553600 for the second.
			data._createdate = 1714550000 + i * 3600;
			data._glucose_data = 100 + i;
			// The untouched reading must keep this -1, which is why the expected rows begin with
			// "100 -1 0 null".
			data._flag_meal = -1;
			db.insert(database, data);
			list.add(data);
		}
		db.closeDatabase(database);
		// The second element, list.get(1), is the later reading; the tests expect it as row 0 of
		// the result list.
		app.setDownloadDataList(list, list.get(1));
		// setup() takes the activity through create, start and resume, so its views and list are
		// ready for findViewById.
		return Robolectric.buildActivity(DownloadResultActivity.class).setup().get();
	}

	@Test
	public void theResultScreenStoresTheFlagsAndAddOnsTheUserSets() {
		DownloadResultActivity result = download("CS-100");
		ListView list = (ListView) result.findViewById(R.id.list_result);
		// the latest reading comes first, opened
		View latest = list.getAdapter().getView(0, null, list);
		// Only the latest row is expected to open its detail section by itself.
		assertEquals(View.VISIBLE, latest.findViewById(R.id.layout_detail).getVisibility());
		// Per the expected row "101 0 1 45", this click stores flag_meal 0 and flag_fasting 1, and
		// the carb field stores 45.
		latest.findViewById(R.id.rdo_fasting).performClick();
		((EditText) latest.findViewById(R.id.edt_carb)).setText("45");
		result.findViewById(R.id.btn_ok).performClick();

		// Columns are glucose, flag_meal, flag_fasting and carb; the first reading, not edited,
		// stays "100 -1 0 null".
		assertEquals(Arrays.asList("100 -1 0 null", "101 0 1 45"), readings("glucose_data, flag_meal, flag_fasting, carb"));
		assertTrue(result.isFinishing());
	}

	@Test
	public void anAddOnOutOfRangeKeepsTheScreen() {
		DownloadResultActivity result = download("CS-100");
		ListView list = (ListView) result.findViewById(R.id.list_result);
		View latest = list.getAdapter().getView(0, null, list);
		latest.findViewById(R.id.rdo_postmeal).performClick();
		((EditText) latest.findViewById(R.id.edt_exercise)).setText("1000");
		result.findViewById(R.id.btn_ok).performClick();
		// The looper is idled so the posted toast becomes the latest one before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.validation_warning_exercise), ShadowToast.getTextOfLatestToast());
		// An exercise value of 1000 is refused, and nothing is written, not even the post-meal
		// flag set just before.
		assertEquals(Arrays.asList("100 -1 0 null", "101 -1 0 null"), readings("glucose_data, flag_meal, flag_fasting, carb"));
		assertFalse(result.isFinishing());
	}

	@Test
	public void anUnknownMetersResultLeadsToTheModelListWhereItsModelIsPicked() throws Exception {
		// A supported model CS-200 of type "gl" is put in the database so the model list has one
		// row to pick.
		AccessoryData model = new AccessoryData();
		model._product_id = "CS-200";
		model._type = "gl";
		model._product_name = "Glucose Two";
		model._mcc = "310";
		app.getDatabase().insertSupportedDevice(new ArrayList<AccessoryData>(Collections.singletonList(model)));
		// MainActivity is built first; the confirm on the result screen is expected to switch its
		// current fragment to the model list.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(GlucoseBleService.class).create();	// MainActivity starts it on resume
		// With no model set, OK leads to a confirm dialog tagged "dialog" instead of storing
		// straight away.
		DownloadResultActivity result = download(null);

		result.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogConfirm) result.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AccessoryListFragment models = (AccessoryListFragment) main.getCurrentFragment();
		ListView list = (ListView) models.getView().findViewById(R.id.listview_bg_meter);
		// Row 0 is the only supported model, CS-200.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((DialogConfirm) main.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the pick records CS-200 as the product ID of serial GM0000000001.
		assertEquals("CS-200", app.getDatabase().getDeviceProductID("GM0000000001"));
		AccessoryFragment meters = (AccessoryFragment) main.getCurrentFragment();
		ListView registered = (ListView) meters.getView().findViewById(R.id.listview_registered_accessory);
		// The registered list is polled with waitFor until it holds one meter, then the count is
		// asserted.
		waitFor(() -> registered.getAdapter().getCount() == 1);
		assertEquals(1, registered.getAdapter().getCount());
	}
}
