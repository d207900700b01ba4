/*
 * Walks the Help and Version screens reached from the More tab, using the navigation helpers of
 * MoreSettingsTest. Each test starts from a fresh MainActivity. The store page and the backup
 * endpoint are served by the local PlayStore and BackupServer started inside the test. Because the
 * version check and the backup run on background threads, those tests poll through await, which
 * idles the main looper between checks. Each server is stopped in finally so a failed assertion
 * leaves no listener running for the next test.
 */
package air.SmartLog.android.more;

import static air.SmartLog.android.more.MoreSettingsTest.click;
import static air.SmartLog.android.more.MoreSettingsTest.more;
import static air.SmartLog.android.more.MoreSettingsTest.openFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backup.BackupServer;
import store.PlayStore;

/** Help lists its items; the version screen reads the store's page; its hidden backup reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndVersionTest {
	private MainActivity main;

	@Before
	public void setUp() {
		// setup() carries the activity through create, start and resume, so its views and first
		// fragment exist before any test clicks.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until cond holds (the screens' AsyncTasks work on other threads). */
	static void await(BooleanSupplier cond) throws InterruptedException {
		// Gives up after 200 rounds of 50 ms, about 10 seconds; results posted back to the main
		// thread only run when the looper is idled.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop, so a timeout fails here instead of returning quietly.
		assertTrue(cond.getAsBoolean());
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void helpListsItsItemsAndOpensOne() {
		ListView list = openFrom(main, more(main), R.id.btn_help).findViewById(R.id.list_help);
		// The adapter count is known before layout; populateItems then lays out the rows so
		// getChildAt can return them.
		assertEquals(5, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		View first = list.getChildAt(0);
		assertEquals("How do I enter a reading?", ((TextView) first.findViewById(R.id.txt_subject)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.txt_contents).getVisibility());
		// Clicking a row expands its contents, and the list must be laid out again before the new
		// visibility can be read.
		first.performClick();
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txt_contents).getVisibility());
	}

	@Test
	@Config(qualifiers = "ko")
	public void helpInTheUsersLanguage() {
		ListView list = openFrom(main, more(main), R.id.btn_help).findViewById(R.id.list_help);
		shadowOf(list).populateItems();
		assertEquals("측정값은 어떻게 입력하나요?", ((TextView) list.getChildAt(0).findViewById(R.id.txt_subject)).getText().toString());
	}

	@Test
	public void aNewerVersionOnTheStoreOffersTheUpdate() throws Exception {
		// Serves a store page for the app's package with version 2.10.0 until stop is called.
		PlayStore store = new PlayStore().publish("air.SmartLog.android", "2.10.0").start();
		try {
			View version = openFrom(main, more(main), R.id.btn_version);
			await(() -> "2.10.0".equals(text(version, R.id.txt_latest_version)));
			// The update is offered although "2.10.0" sorts before "2.7.8" as plain text, so the
			// versions are compared part by part: 10 is greater than 7 in the second part.
			assertEquals("2.7.8", text(version, R.id.txt_cur_version));
			assertEquals(View.VISIBLE, version.findViewById(R.id.btn_update).getVisibility());
			assertEquals(View.GONE, version.findViewById(R.id.txt_msg).getVisibility());
			// After the fetch, the application keeps the store's version, which the More tab reads
			// for its badge.
			assertEquals("2.10.0", ((SmartlogApp) main.getApplication()).getVersion());
			// back on the More tab, its version badge shows
			assertEquals(View.VISIBLE, more(main).findViewById(R.id.img_new1).getVisibility());
		} finally {
			store.stop();
		}
	}

	/**
	 * Builds one stored agreement whose acceptance is set by agree, with the other fields fixed.
	 */
	private static AgreementData term(String type, String title, int agree) {
		AgreementData term = new AgreementData();
		term._version = 1;
		term._language = "en";
		term._country = "US";
		term._type = type;
		term._title = title;
		term._body = title;
		term._required = "required";
		term._effective_date = "2024-01-01";
		term._agree = agree;
		return term;
	}

	@Test
	public void theVersionScreenListsTheTermsAccepted() {
		ArrayList<AgreementData> terms = new ArrayList<>();
		terms.add(term("1", "Terms of Service", 1));
		terms.add(term("2", "Privacy Policy", 0));
		((SmartlogApp) main.getApplication()).getDatabase().insertAgreementList(terms);

		click(openFrom(main, more(main), R.id.btn_version), R.id.btn_agreement);
		assertTrue(main.getCurrentFragment() instanceof AgreementFragment);
		ListView list = main.getCurrentFragment().getView().findViewById(R.id.list_agreement);
		// Only the term with agree 1 is listed; the Privacy Policy entry, stored with 0, is left
		// out.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Terms of Service", ((AgreementData) list.getAdapter().getItem(0))._title);
	}

	@Test
	public void theHiddenBackupUploadsTheDatabaseAndPreferences() throws Exception {
		BackupServer server = new BackupServer().start();
		try {
			View version = openFrom(main, more(main), R.id.btn_version);
			Util.setPreference(main, "tts_on", true);
			// Five clicks on the version screen's icon bring up the backup confirmation, whose
			// positive button starts the upload.
			for (int i = 0; i < 5; i++) click(version, R.id.icon);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			main.backFragment();	// the screen is left while the upload runs
			await(() -> main.getString(R.string.data_backup_success).equals(ShadowToast.getTextOfLatestToast()));

			// Exactly one file reached the server; its bytes are read as a zip below.
			assertEquals(1, server.files.size());
			Set<String> entries = new HashSet<>();
			// Collects every entry name, so the check does not depend on the order the entries
			// were written in.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.files.values().iterator().next()))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
			}
			assertTrue(entries.contains("smartlog.db"));
			assertTrue(entries.contains("smartlog.xml"));
		} finally {
			server.stop();
		}
	}
}
