/*
 * Covers first launch: the launcher intent opens the terms screen, and ticking every term and
 * agreeing records the agreement in preferences and the database and leads on to the main screen.
 * Leaving a required term unticked keeps the user on the terms with a toast. launch and tick act
 * as the user would, through the manifest and the list's check boxes.
 */
package air.SmartLog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as Android does, from the manifest's launcher intent. */
	static AgreementActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the manifest's launcher stops pointing at the terms screen, since every
		// test here depends on it.
		assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
	}

	/** Ticks the first n terms on the list, as the user does. */
	private static void tick(AgreementActivity terms, int n) {
		ListView list = terms.findViewById(R.id.list_agreement);
		// A ListView under Robolectric has no child rows until populated, so getChildAt would
		// return null without this.
		shadowOf(list).populateItems();
		for (int i = 0; i < n; i++) list.getChildAt(i).findViewById(R.id.chk_agree).performClick();
		// Lets click handlers that post to the main looper finish before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunShowsTheTermsAndAgreeingLandsOnTheMainScreen() {
		AgreementActivity terms = launch();
		ListView list = terms.findViewById(R.id.list_agreement);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Terms of Service", ((AgreementData) list.getAdapter().getItem(0))._title);

		// Ticking all three also turns on the agree-all box.
		tick(terms, 3);
		assertTrue(((android.widget.CheckBox) terms.findViewById(R.id.chk_agree_all)).isChecked());
		terms.findViewById(R.id.btn_agree).performClick();
		assertTrue(Util.getPreferenceBool(terms, "agreement_new", false));
		// Agreements are read back for the US and English terms, and each of the three must be
		// stored as agreed (1).
		ArrayList<AgreementData> agreed = ((SmartlogApp) terms.getApplication()).getDatabase().queryAllAgreement("US", "en");
		assertEquals(3, agreed.size());
		for (AgreementData item : agreed) assertEquals(1, item._agree);
		assertEquals(View.VISIBLE, terms.findViewById(R.id.layout_userinfo).getVisibility());

		terms.findViewById(R.id.btn_close).performClick();
		Intent next = shadowOf(terms).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getCurrentFragment() instanceof SummaryFragment);
		assertSame(main, ((SmartlogApp) main.getApplication()).getMainActivity());
		// the permission notice shows over it while its preference is unset
		assertEquals(PermissionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRequiredTermLeftUntickedKeepsTheUserOnTheTerms() {
		AgreementActivity terms = launch();
		// Ticking two of the three leaves the third, a required term, unticked.
		tick(terms, 2);
		terms.findViewById(R.id.btn_agree).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(terms.getString(R.string.required_agreement_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(Util.getPreferenceBool(terms, "agreement_new", false));
		assertEquals(View.VISIBLE, terms.findViewById(R.id.layout_agreement).getVisibility());
		// No activity was started, so the app stayed on the terms.
		assertNull(shadowOf(terms).getNextStartedActivity());
	}
}
