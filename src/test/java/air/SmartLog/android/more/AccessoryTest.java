/*
 * Registers a meter directly in the database, opens the accessory screen, and deletes the meter
 * through the list, its delete button and the confirm dialog. It then checks the database, which
 * fragment is current, the list and the empty-list message. The list fills asynchronously, so
 * counts are polled with waitFor instead of being read at once.
 */
package air.SmartLog.android.more;

import static air.SmartLog.android.otg.SmartLogOtgActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.dialog.DialogConfirm;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AccessoryTest {
	private final SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
	private final DBProc db = app.getDatabase();

	/**
	 * Runs the looper first, so the confirm dialog fragment tagged "dialog" is attached before it
	 * is looked up. It runs the looper again afterwards so the work triggered by the confirm click
	 * completes.
	 */
	private static void confirm(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		((DialogConfirm) main.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletingAMeterRemovesIt() throws Exception {
		db.availDevice("GM0000000001", "gl", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.switchContent(new AccessoryFragment());
		AccessoryFragment meters = (AccessoryFragment) main.getCurrentFragment();
		ListView registered = (ListView) meters.getView().findViewById(R.id.listview_registered_accessory);
		waitFor(() -> registered.getAdapter().getCount() == 1);

		registered.performItemClick(null, 0, 0);
		// The delete button is looked up on whichever fragment is current after the row click, not
		// on the list fragment.
		main.getCurrentFragment().getView().findViewById(R.id.btn_register_delete).performClick();
		confirm(main);

		assertFalse(db.queryDevice().contains("GM0000000001"));
		// The same AccessoryFragment instance is current again, so the list view captured earlier
		// is still the one on screen and its count can be polled.
		assertSame(meters, main.getCurrentFragment());
		waitFor(() -> registered.getAdapter().getCount() == 0);
		assertTrue(meters.getView().findViewById(R.id.txt_no_registered_device).isShown());
	}
}
