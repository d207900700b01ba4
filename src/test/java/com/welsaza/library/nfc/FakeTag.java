package com.welsaza.library.nfc;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A tag for tests: the real android.nfc classes on an NFC service whose transceive answers each frame
 * with {@code answer} (null: tag lost), and keeps the frames {@code sent}. NfcA and Ndef (137 bytes,
 * writable) have their extras; NfcA transceives.
 */
public class FakeTag {
	public final List<byte[]> sent = new ArrayList<>();
	public final Tag tag;

	public FakeTag(UnaryOperator<byte[]> answer, int... techs) {
		// Extras are paired with techs by index, one Bundle per technology.
		Bundle[] extras = new Bundle[techs.length];
		for (int i = 0; i < techs.length; i++) {
			extras[i] = new Bundle();
			if (techs[i] == TagTechnology.NFC_A) {
				// NfcA reads its sak and atqa values from these extras.
				extras[i].putShort("sak", (short) 0);
				extras[i].putByteArray("atqa", new byte[] { 0x44, 0x00 });
			} else if (techs[i] == TagTechnology.NDEF) {
				extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
				extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
				extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
			}
		}
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "transceive":
						// The frame is recorded before it is answered, so sent also holds a frame
						// that lost the tag.
						sent.add((byte[]) args[1]);
						byte[] reply = answer.apply((byte[]) args[1]);
						// A null answer becomes RESULT_TAGLOST, which transceive reports as a
						// TagLostException.
						return new TransceiveResult(reply == null ? TransceiveResult.RESULT_TAGLOST
								: TransceiveResult.RESULT_SUCCESS, reply);
					case "isPresent":
					case "isTagUpToDate":
						return true;
					case "getMaxTransceiveLength":
						return 253;
					default:
						// Every other call returns a default of its return type, so the proxy
						// never returns null for an int or boolean.
						return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
					}
				});
		tag = new Tag(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, techs, extras, 1, 0, service);
		// Robolectric's BasicTagTechnology.connect() only marks the object connected
		tag.setConnectedTechnology(TagTechnology.NFC_A);
	}

	/** the intent that foreground dispatch hands to the activity */
	public Intent intent() {
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}
}
