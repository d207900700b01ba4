/*
 * Drives MainActivity under Robolectric through its tab bar, its fragment back stack, the summary
 * screen's list and average, and the intents delivered to it while it runs. Readings are written
 * straight into the app's database with save, before or after the activity starts, so each test
 * controls what the screens read. start is shared with the NFC and sync tests, which need a
 * resumed, visible main screen.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.more.UserinfoFragment;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs the full create, start, resume and visible sequence, so the current fragment and its
	 * views exist when the caller reads them.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int save(double glucose, long createdate) {
		// Uses the application's own database object, the one the activity reads, so a row
		// inserted here shows on screens built afterwards.
		DBProc db = ((SmartlogApp) RuntimeEnvironment.getApplication()).getDatabase();
		GlucoseDataEx reading = new GlucoseDataEx();
		reading._glucose_data = glucose;
		reading._createdate = createdate;
		db.insert(reading, false);
		// Returns the _idx of the first row the list query yields; the back test opens that row in
		// the input screen.
		return db.queryList("", new String[] { "1", "0" }, UNIT.GLUCOSE.MGDL).get(0)._idx;
	}

	@Test
	public void eachTabShowsItsFragment() {
		MainActivity main = start();
		assertTrue(main.getCurrentFragment() instanceof SummaryFragment);
		assertTrue(main.findViewById(R.id.tab1).isSelected());

		main.findViewById(R.id.tab2).performClick();
		assertTrue(main.getCurrentFragment() instanceof InputFragment);
		assertTrue(main.findViewById(R.id.tab2).isSelected());
		assertFalse(main.findViewById(R.id.tab1).isSelected());
		assertTrue(main.getCurrentFragment().getView().isShown());

		main.findViewById(R.id.tab1).performClick();
		assertTrue(main.getCurrentFragment() instanceof SummaryFragment);
		assertTrue(main.getCurrentFragment().getView().isShown());
	}

	/** A reading opened from a list (as DailyGlucoseListAdapter does) stacks on its tab, stays there across tabs, and back returns. */
	@Test
	public void backReturnsToThePreviousScreen() {
		// Created dates are Unix seconds, hence the millisecond clock divided by 1000.
		int idx = save(123, System.currentTimeMillis() / 1000);
		MainActivity main = start();
		BaseContainerFragment summary = main.getCurrentFragment();

		// Opening the input screen pushes the summary onto the back stack; the assertion below
		// finds it by using the first entry's name as a fragment tag, so the same summary object
		// is kept rather than rebuilt.
		main.switchContent(InputFragment.newInstance(idx));
		main.updateTab(R.id.tab2);
		BaseContainerFragment edit = main.getCurrentFragment();
		assertTrue(edit instanceof InputFragment);
		assertSame(summary, main.getSupportFragmentManager().findFragmentByTag(main.getSupportFragmentManager().getBackStackEntryAt(0).getName()));

		// Tab 2 gets a fresh input screen, and going back to tab 1 brings back the edit screen
		// stacked there, not the summary.
		main.findViewById(R.id.tab2).performClick();
		assertTrue(main.getCurrentFragment() != edit);
		main.findViewById(R.id.tab1).performClick();
		assertSame(edit, main.getCurrentFragment());

		main.onBackPressed();
		assertSame(summary, main.getCurrentFragment());
		assertTrue(summary.getView().isShown());
		assertTrue(main.findViewById(R.id.tab1).isSelected());
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** The summary shows the latest readings and their average over the last 7 days. */
	@Test
	public void summaryShowsTheLatestReadingsAndTheirAverage() {
		long now = System.currentTimeMillis() / 1000;
		// Readings one hour old (100), current (140) and thirty days old (300): all three are
		// listed, newest first, but only the first two fall in the 7-day window, so the average is
		// (100 + 140) / 2 = 120.
		save(100, now - 3600);
		save(140, now);
		save(300, now - 30 * 86400);
		MainActivity main = start();
		View summary = main.getCurrentFragment().getView();

		LinearLayout latest = summary.findViewById(R.id.layout_list);
		assertEquals(3, latest.getChildCount());
		assertTrue(((TextView) latest.getChildAt(0)).getText().toString().endsWith("140 mg/dL"));
		assertEquals("120 mg/dL", ((TextView) summary.findViewById(R.id.txt_avg_glucose)).getText().toString());
		assertEquals(View.GONE, summary.findViewById(R.id.latest_no_msg).getVisibility());
	}

	/** What others send it: "refresh" re-reads the screen showing; a push opened from its notification shows the push dialog; SETUP_USER. */
	@Test
	public void refreshAndPushIntents() {
		// Set before the activity starts; the next started activity checked below is then expected
		// to be the push dialog.
		Util.setPreference(RuntimeEnvironment.getApplication(), "permission_check", true);
		// The controller is kept so later intents reach the running activity through newIntent
		// instead of starting another one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The list view is read once, so its gaining a child after the refresh intent shows the
		// screen was updated in place.
		LinearLayout latest = main.getCurrentFragment().getView().findViewById(R.id.layout_list);
		assertEquals(0, latest.getChildCount());

		// Saved after start, so only the refresh re-read can put this reading on the list.
		save(150, System.currentTimeMillis() / 1000);
		controller.newIntent(new Intent(main, MainActivity.class).putExtra("refresh", true));
		assertEquals(1, latest.getChildCount());

		controller.newIntent(new Intent(main, MainActivity.class).putExtra("isPushReqFriend", true).putExtra("msg", "friend request").putExtra("fid", "kim"));
		Intent push = shadowOf(main).getNextStartedActivity();
		assertEquals(PushDialogActivity.class.getName(), push.getComponent().getClassName());
		assertEquals("friend request", push.getStringExtra("msg"));
		assertEquals("kim", push.getStringExtra("fid"));
		assertTrue(push.getBooleanExtra("isPushReqFriend", false));

		// the terms screen's "set up user" opens the user information
		controller.newIntent(new Intent("android.intent.action.SETUP_USER"));
		assertTrue(main.getCurrentFragment() instanceof UserinfoFragment);
		assertTrue(main.findViewById(R.id.tab4).isSelected());
	}
}
