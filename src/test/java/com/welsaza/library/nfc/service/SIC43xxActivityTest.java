package com.welsaza.library.nfc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.welsaza.library.nfc.FakeTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SIC43xxActivityTest {

	/**
	 * Robolectric builds the activity by reflection, so it must be a public static class.
	 */
	public static class TagActivity extends SIC43xxActivity {
		int detected;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, NFC_IC.SIC431X);
		}

		@Override
		protected void onTagDetected() {
			detected++;
		}
	}

	@Test
	public void tagDispatchedToTheActivityReachesOnTagDetected() {
		// Without the NFC feature, getDefaultAdapter gives no adapter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<TagActivity> controller = Robolectric.buildActivity(TagActivity.class).setup();
		TagActivity activity = controller.get();
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// Resuming enables foreground dispatch for this activity.
		assertSame(activity, adapter.getEnabledActivity());

		// Every frame is answered with the same two bytes; only the frames sent are checked.
		FakeTag tag = new FakeTag(frame -> new byte[] { 26, 0 }, TagTechnology.NFC_A);
		// Delivers the intent directly, as foreground dispatch would.
		activity.onNewIntent(tag.intent());
		// One tag gives exactly one onTagDetected call.
		assertEquals(1, activity.detected);
		// SIC431x: clear flags, read the 3 GPIO registers
		assertArrayEquals(new byte[][] { { (byte) 0xB4, (byte) 0xFF }, { (byte) 0xB5, 0x08 }, { (byte) 0xB5, 0x09 },
				{ (byte) 0xB5, 0x0A } }, tag.sent.toArray(new byte[0][]));

		// Pausing must turn foreground dispatch off again.
		controller.pause();
		assertSame(activity, adapter.getDisabledActivity());
	}
}
