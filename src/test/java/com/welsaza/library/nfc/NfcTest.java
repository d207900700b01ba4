package com.welsaza.library.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.nfc.tech.TagTechnology;

import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.library.nfc.tech.mandatory.NFCTypeA;
import com.welsaza.library.nfc.tech.optional.NFCTypeNDEF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NfcTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void tagIntentSetsTheTechnologiesForEveryTagObject() {
		NFCTypeA typeA = new NFCTypeA(context);
		NFCTypeNDEF ndef = new NFCTypeNDEF(context);

		assertTrue(typeA.onNewIntent(null, new FakeTag(f -> f, TagTechnology.NFC_A, TagTechnology.NDEF).intent()));
		assertEquals(0x28, typeA.getRFTechnology());
		// the NDEF helper was never handed the intent, yet sees the tag
		assertTrue(ndef.checkNDEFFormatable());
		assertEquals(137, ndef.getMaxSize());

		assertFalse(typeA.onNewIntent(null, new FakeTag(f -> f, TagTechnology.NFC_B).intent()));
		assertEquals(0x40, typeA.getRFTechnology());
		assertFalse(ndef.checkNDEFFormatable());
	}

	@Test
	public void sic431xClearsFlagsReadsGpioAndSeesItsNdefArea() {
		FakeTag tag = new FakeTag(frame -> new byte[] { 26, 0 }, TagTechnology.NFC_A, TagTechnology.NDEF);
		SIC431x sic = new SIC431x(context);

		assertTrue(sic.onNewIntent(null, tag.intent()));
		assertArrayEquals(new byte[][] { { (byte) 0xB4, (byte) 0xFF }, { (byte) 0xB5, 0x08 }, { (byte) 0xB5, 0x09 },
				{ (byte) 0xB5, 0x0A } }, tag.sent.toArray(new byte[0][]));
		assertEquals(137, sic.getNDEFSize());
	}
}
