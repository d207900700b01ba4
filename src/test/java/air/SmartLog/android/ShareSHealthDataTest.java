package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.database.DBProc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Samsung Health sharing, once the More tab's web-sync screen's Samsung Health button has connected the store (the stand-in's, in memory) */
@RunWith(RobolectricTestRunner.class)
public class ShareSHealthDataTest {
	private static final String GLUCOSE = "com.samsung.health.blood_glucose";

	@After
	public void clearStore() {
		// Records and grants live in static state that would otherwise carry into the next test.
		HealthDataStore.records(GLUCOSE).clear();
		HealthPermissionManager.granted.clear();
	}

	/**
	 * Presses the Samsung Health button on the web-sync screen, then returns to the summary tab,
	 * which the import test reads.
	 */
	private static MainActivity connected() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab4).performClick();
		main.getCurrentFragment().getView().findViewById(R.id.btn_web_sync).performClick();
		main.getCurrentFragment().getView().findViewById(R.id.btn_samsung_health).performClick();
		main.findViewById(R.id.tab1).performClick();
		return main;
	}

	/** the store's glucose records: mmol/L and who wrote them */
	private static String store() {
		StringBuilder s = new StringBuilder();
		for (HealthData record : HealthDataStore.records(GLUCOSE)) {
			// The store holds glucose in mmol/L, while the logbook keeps mg/dL.
			s.append(record.get("glucose")).append(' ').append(record.get("pkg_name")).append(';');
		}
		return s.toString();
	}

	private static String rows() {
		DBProc db = ((SmartlogApp) RuntimeEnvironment.getApplication()).getDatabase();
		SQLiteDatabase d = db.openDatabase();
		Cursor c = d.rawQuery("SELECT device_id, glucose_data, flag_meal, memo FROM glucose_data ORDER BY idx", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(' ').append(c.getString(3)).append(';');
		c.close();
		db.closeDatabase(d);
		return s.toString();
	}

	/** types the glucose (when given) and saves, or deletes, answering yes */
	private static void input(MainActivity main, String glucose, int button) {
		View screen = main.getCurrentFragment().getView();
		if (glucose != null) ((EditText) screen.findViewById(R.id.edt_glucose)).setText(glucose);
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A glucose record written by another app after a meal */
	private static void putFromAnotherApp(double mmol, int minutesAgo) {
		// Only the package name differs, so the store records com.example.meter as the writer, not
		// this app.
		Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "com.example.meter";
			}
		};
		HealthData data = new HealthData();
		// Milliseconds at a whole minute, minutesAgo minutes before the current one.
		data.putLong("start_time", (System.currentTimeMillis() / 60000 - minutesAgo) * 60000);
		data.putDouble("glucose", mmol);
		data.putInt("meal_type", 80002);
		data.putString("comment", "meter app");
		HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType(GLUCOSE).build();
		request.addHealthData(data);
		new HealthDataResolver(new HealthDataStore(other, null), null).insert(request);
	}

	/** Connecting asks Samsung Health for the permissions; then a reading saved, edited and deleted in the Input tab follows in the store */
	@Test
	public void savedEditedAndDeletedReadingsFollowInTheStore() {
		MainActivity main = connected();
		String app = main.getPackageName();
		main.findViewById(R.id.tab2).performClick();
		input(main, "126", R.id.txt_save);
		// 126 mg/dL / 18 = 7.0 mmol/L, written under this app's package.
		assertEquals("7.0 " + app + ";", store());

		// idx 1 is the reading just saved.
		main.switchContent(InputFragment.newInstance(1));
		input(main, "144", R.id.txt_save);
		// The edit replaces the record rather than adding one: still one record, now 144 / 18 =
		// 8.0.
		assertEquals("8.0 " + app + ";", store());

		main.switchContent(InputFragment.newInstance(1));
		input(main, null, R.id.txt_delete);
		assertEquals("", store());
	}

	/** Without Samsung Health's write permission (withdrawn after connecting), a saved reading stays out of the store */
	@Test
	public void withoutWritePermissionNothingIsShared() {
		MainActivity main = connected();
		// Only the write grant is withdrawn. The logbook still saves the reading.
		HealthPermissionManager.granted.remove(new HealthPermissionManager.PermissionKey(GLUCOSE, HealthPermissionManager.PermissionType.WRITE));
		main.findViewById(R.id.tab2).performClick();
		input(main, "126", R.id.txt_save);
		assertEquals("", store());
		// Kept locally as device id "0", glucose 126, flag_meal 0 and an empty memo.
		assertEquals("0 126 0 ;", rows());
	}

	/** Another app's records are taken in (those there when connecting, and those added later) and the summary shows them */
	@Test
	public void anotherAppsRecordsAreStored() {
		// Already in the store before connecting, so connecting must read existing records.
		putFromAnotherApp(6.5, 1);
		MainActivity main = connected();
		shadowOf(Looper.getMainLooper()).idle();
		// 6.5 mmol/L comes back as 117 mg/dL (6.5 × 18), with device id "sHealth" and the record's
		// comment as its memo.
		assertEquals("sHealth 117 1 meter app;", rows());
		LinearLayout latest = main.getCurrentFragment().getView().findViewById(R.id.layout_list);
		assertEquals(1, latest.getChildCount());

		putFromAnotherApp(5.0, 2);
		// A record added after connecting arrives once the main looper runs: 5.0 × 18 = 90.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sHealth 117 1 meter app;sHealth 90 1 meter app;", rows());
		assertEquals(2, latest.getChildCount());
	}
}
