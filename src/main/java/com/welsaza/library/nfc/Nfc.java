package com.welsaza.library.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

/**
 * Base of the tag classes: takes the tag from the NFC intent and keeps its
 * technologies. The tag is kept statically, so that every tag object of the
 * library (e.g. the NDEF helper beside a type A tag) works on the last tag seen.
 */
public class Nfc {
	/** Technologies, bit i of {@link #getRFTechnology()} for the i-th */
	private static final String[] TECHNOLOGIES = { IsoDep.class.getName(), MifareClassic.class.getName(),
			MifareUltralight.class.getName(), Ndef.class.getName(), NdefFormatable.class.getName(),
			NfcA.class.getName(), NfcB.class.getName(), NfcBarcode.class.getName(), NfcF.class.getName(),
			NfcV.class.getName() };

	/**
	 * Static, like the tag fields, so every Nfc instance sees the last tag taken.
	 */
	private static int mTechnology;

	protected static NfcA mNfcA;
	protected static Ndef mNdef;
	protected static NdefFormatable mFormatable;

	private final NfcAdapter mAdapter;

	public Nfc(Activity activity) {
		this((Context) activity);
	}

	public Nfc(Context context) {
		mAdapter = NfcAdapter.getDefaultAdapter(context);
	}

	/**
	 * Takes the tag of an NFC intent
	 * @param intent with {@code NfcAdapter.EXTRA_TAG}
	 * @return {@code true} if the intent holds a tag
	 */
	public boolean onNewIntent(Activity activity, Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Cleared before the null check, so an intent without a tag also drops the previous tag.
		mTechnology = 0;
		mNfcA = null;
		mNdef = null;
		mFormatable = null;
		if (tag == null)
			return false;

		for (String tech : tag.getTechList()) {
			for (int i = 0; i < TECHNOLOGIES.length; i++) {
				// The bit is the index in TECHNOLOGIES. For example, NfcA at index 5 sets 0x20.
				if (TECHNOLOGIES[i].equals(tech))
					mTechnology |= 1 << i;
			}
		}
		// Each get returns null when the tag lacks that technology.
		mNfcA = NfcA.get(tag);
		mNdef = Ndef.get(tag);
		mFormatable = NdefFormatable.get(tag);
		return true;
	}

	/**
	 * @return the tag's technologies: 0x01 IsoDep, 0x02 MifareClassic, 0x04 MifareUltralight,
	 * 0x08 Ndef, 0x10 NdefFormatable, 0x20 NfcA, 0x40 NfcB, 0x80 NfcBarcode, 0x100 NfcF, 0x200 NfcV
	 */
	public int getRFTechnology() {
		return mTechnology;
	}

	/** Sends every tag seen while the activity is in front to its {@code onNewIntent} */
	public void onResume(Activity activity) {
		if (mAdapter == null)
			return;
		// SINGLE_TOP delivers the tag to the running activity's onNewIntent instead of starting a
		// new instance.
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The intent is mutable so that the system can add the tag extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		// Null filters and tech lists send every tag to this activity.
		mAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}

	public void onPause(Activity activity) {
		// Must run while pausing, paired with onResume, so the dispatch ends when the activity
		// leaves the front.
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(activity);
	}
}
