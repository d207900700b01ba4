/*
 * Robolectric tests of the manual-entry screen: saving, editing and deleting a reading, a camera
 * photo, GKI from a nearby ketone reading, and range checks. Helpers open the screen either as the
 * second tab or on a stored reading. `click` and `answerYes` idle the main looper so posted
 * dialogs and toasts appear. Results are checked as text dumps of glucose_data from `rows`.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputFragmentTest {

	private static DBProc db() {
		return ((SmartlogApp) RuntimeEnvironment.getApplication()).getDatabase();
	}

	private static String rows() {
		return rows("glucose_data, memo, flag_deleted");
	}

	/** the columns of every row of glucose_data */
	private static String rows(String columns) {
		SQLiteDatabase d = db().openDatabase();
		// Rows come in idx order; each row's columns are joined by spaces and ended by ';', so an
		// empty table gives "".
		Cursor c = d.rawQuery("SELECT " + columns + " FROM glucose_data ORDER BY idx", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? " " : "").append(c.getString(i));
			s.append(';');
		}
		c.close();
		db().closeDatabase(d);
		return s.toString();
	}

	private static View openInputTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The second tab is the entry screen; MainActivity's current fragment then holds its view.
		main.findViewById(R.id.tab2).performClick();
		return main.getCurrentFragment().getView();
	}

	private static void insert(double glucose, double ketone, String memo, long secondsAgo) {
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._device_id = "0";
		reading._manual = "Y";
		reading._glucose_data = glucose;
		reading._ketone_data = ketone;
		reading._memo = memo;
		// Time is cut to whole minutes in seconds, then moved back: 1,700,000,123,456 ms gives
		// 1,700,000,100 s, minus secondsAgo.
		reading._createdate = System.currentTimeMillis() / 60000 * 60 - secondsAgo;
		db().insert(reading, false);
	}

	/** A manual reading opened from the logbook, as DailyGlucoseListAdapter does */
	private static View openReading() {
		// A manual reading of 123 with memo "lunch", one hour old.
		insert(123, -1, "lunch", 3600);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(InputFragment.newInstance(1));
		return main.getCurrentFragment().getView();
	}

	private static void click(View screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button of the latest AlertDialog, which the save and delete flows raise
	 * as a confirmation.
	 */
	private static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveANewReading() {
		View screen = openInputTab();
		((EditText) screen.findViewById(R.id.edt_glucose)).setText("123");
		((EditText) screen.findViewById(R.id.edt_memo)).setText("lunch");
		click(screen, R.id.txt_save);
		// Nothing is written before the confirmation is answered.
		assertEquals("", rows());
		answerYes();
		assertEquals("123 lunch 0;", rows());
		// the tab opens on a new, empty entry afterwards
		MainActivity main = (MainActivity) screen.getContext();
		// Opening the tab again must give an empty entry, not the reading just saved.
		main.findViewById(R.id.tab2).performClick();
		assertEquals("", ((EditText) main.getCurrentFragment().getView().findViewById(R.id.edt_glucose)).getText().toString());
	}

	@Test
	public void editAReading() {
		View screen = openReading();
		EditText glucose = screen.findViewById(R.id.edt_glucose);
		assertEquals("123", glucose.getText().toString());
		glucose.setText("150");
		click(screen, R.id.txt_save);
		answerYes();
		// The edit changes the existing row; no second row appears.
		assertEquals("150 lunch 0;", rows());
	}

	@Test
	public void deleteAReading() {
		View screen = openReading();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_delete).getVisibility());
		click(screen, R.id.txt_delete);
		answerYes();
		// The row stays, with flag_deleted set to 1.
		assertEquals("123 lunch 1;", rows());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DataDeleteSuccessPopup_6), ShadowToast.getTextOfLatestToast());
	}

	/** A photo taken with the camera is shown, and saved with the reading */
	@Test
	public void photoFromTheCamera() {
		// Camera permission is granted up front so the button starts the capture intent instead of
		// asking for permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		View screen = openInputTab();
		click(screen, R.id.btn_camera);
		MainActivity main = (MainActivity) screen.getContext();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The result carries a 40×30 bitmap in the "data" extra.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_photo).getVisibility());
		((EditText) screen.findViewById(R.id.edt_glucose)).setText("98");
		click(screen, R.id.txt_save);
		answerYes();
		// The saved reading's photo is read back, and its width of 40 shows the bitmap was stored.
		assertEquals(40, db().query(1, UNIT.GLUCOSE.MGDL)._photo.getWidth());
	}

	/** With GKI on, a ketone measured 2 minutes earlier is picked from the list and saved with the glucose typed and their GKI */
	@Test
	public void gkiFromANearbyKetone() {
		Util.setPreference(RuntimeEnvironment.getApplication(), "PREF_IS_GKI_ON", true);
		// A ketone-only reading of 1.2 from 120 seconds ago, with glucose 0.
		insert(0, 1.2, "", 120);
		View screen = openInputTab();
		click(screen, R.id.layout_gki_ketone);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview_gki_value);
		// The dialog lists exactly one candidate ketone reading.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		((EditText) screen.findViewById(R.id.edt_glucose)).setText("180");
		// 8.3 fits glucose 180 mg/dL, about 10 mmol/L, divided by ketone 1.2.
		assertEquals("8.3", ((TextView) screen.findViewById(R.id.txt_gki)).getText().toString());
		click(screen, R.id.txt_save);
		answerYes();
		// The ketone row keeps gki and gki_ketone at -1; the new row stores 180 with GKI 8.3 and
		// ketone 1.2.
		assertEquals("0 -1 -1;180 8.3 1.2;", rows("glucose_data, gki, gki_ketone"));
	}

	/** A glucose under the meter's range is refused with its message, before any question */
	@Test
	public void glucoseOutOfRangeIsNotSaved() {
		View screen = openInputTab();
		((EditText) screen.findViewById(R.id.edt_glucose)).setText("5");
		click(screen, R.id.txt_save);
		// A glucose of 5 gets this toast straight away.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DataSaveSuccessPopup_10), ShadowToast.getTextOfLatestToast());
		// No confirmation dialog is ever raised, and no row is written.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", rows());
	}
}
