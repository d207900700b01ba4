/*
 * Wraps an NDEF-capable tag so callers can read its properties and write a message built from a
 * growable record list. After onNewIntent passes the intent to Nfc, checkNDEFFormatable tests the
 * technology flags and caches the tag's type, maximum size and writability from mNdef. Callers
 * build records with the static factories and queue them with addRecords, removeRecords or
 * clearRecords. writeNDEF then writes the queued records to mNdef or, when that is null, formats
 * mFormatable with the same message.
 */
package com.welsaza.library.nfc.tech.optional;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NFCTypeNDEF extends Nfc {
    private NdefRecord[] records = new NdefRecord[0];
    private int recordCount = 0;
    private String mType;
    private int mMaxSize;
    private boolean mWritable;

    public NFCTypeNDEF(Activity activity) {
        super(activity);
    }

    public NFCTypeNDEF(Context context) {
        super(context);
    }

    @Override
    public boolean onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        // Returns false for a tag with neither the NDEF nor the NDEF-formatable flag, so callers
        // can skip it.
        return checkNDEFFormatable();
    }

    public boolean checkNDEFFormatable() {
        // 0x08 / 0x10: NDEF and NDEF-formatable technology flags
        if (((getRFTechnology() & 8) != 8)
                && ((getRFTechnology() & 0x10) != 16))
            return false;
        // Only an NDEF tag refreshes the cached type, size and writability; a formatable-only tag
        // leaves the values from an earlier tag in place.
        if (mNdef != null) {
            mType = mNdef.getType();
            mMaxSize = mNdef.getMaxSize();
            mWritable = mNdef.isWritable();
        }
        return true;
    }

    public static NdefRecord createTextRecord(String payload) throws UnsupportedEncodingException {
        // The text uses the platform default charset, while the language code is ASCII; for "hi"
        // the payload is 5 bytes: status byte 2, then "en", then "hi".
        byte[] textBytes = payload.getBytes();
        String lang = "en";
        byte[] langBytes = lang.getBytes("US-ASCII");
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        byte[] payloadByte = new byte[1 + langLength + textLength];

        // The status byte holds only the language-code length, so the encoding bit stays 0, which
        // the NFC Forum text format reads as UTF-8.
        payloadByte[0] = (byte) langLength;
        System.arraycopy(langBytes, 0, payloadByte, 1, langLength);
        System.arraycopy(textBytes, 0, payloadByte, 1 + langLength, textLength);

        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
                new byte[0], payloadByte);
        return record;
    }

    public static NdefRecord createDataRecord(byte[] payload) throws FormatException {
        // Parses payload as a complete encoded NDEF record, not as a bare payload; malformed bytes
        // raise FormatException.
        NdefRecord record = new NdefRecord(payload);
        return record;
    }

    public static NdefRecord createAppRecord(String packageName) {
        NdefRecord record = NdefRecord.createApplicationRecord(packageName);
        return record;
    }

    public static NdefRecord createURIRecord(String URL) {
        NdefRecord record = NdefRecord.createUri(URL);
        return record;
    }

    public void addRecords(NdefRecord record) {
        // Grows the array by exactly one on each call, copying through a temporary, so
        // records.length stays equal to recordCount.
        NdefRecord[] buffer = new NdefRecord[recordCount];
        System.arraycopy(records, 0, buffer, 0, recordCount);
        records = new NdefRecord[recordCount + 1];
        System.arraycopy(buffer, 0, records, 0, recordCount);
        records[recordCount] = record;
        recordCount++;
    }

    public void removeRecords(int elementIndex) {
        try {
            // Any exception here, an out-of-range index included, is logged and not rethrown; it
            // happens before records is replaced, so the list stays as it was.
            Preconditions.checkElementIndex(elementIndex, recordCount);
            // Example: with four records and index 1, buffer1 keeps record 0, buffer2 keeps
            // records 2 and 3, and the rebuilt array is 0, 2, 3.
            NdefRecord[] buffer1 = new NdefRecord[elementIndex];
            NdefRecord[] buffer2 = new NdefRecord[recordCount - elementIndex - 1];
            if (elementIndex > 0)
                System.arraycopy(records, 0, buffer1, 0, elementIndex);
            if (recordCount - elementIndex - 1 > 0)
                System.arraycopy(records, elementIndex + 1, buffer2, 0, recordCount - elementIndex - 1);

            records = new NdefRecord[recordCount - 1];
            if (elementIndex > 0)
                System.arraycopy(buffer1, 0, records, 0, elementIndex);
            if (recordCount - elementIndex - 1 > 0)
                System.arraycopy(buffer2, 0, records, elementIndex, recordCount - elementIndex - 1);
            recordCount--;
        } catch (Exception e) {
            SICLog.e("NFCTypeNDEF$removeRecords", e.getMessage());
        }
    }

    public void clearRecords() {
        recordCount = 0;
        records = new NdefRecord[0];
    }

    public boolean writeNDEF() throws IOException, FormatException {
        try {
            // An empty record list makes this constructor throw, which ends in the IOException
            // below.
            NdefMessage ndefMessage = new NdefMessage(records);
            if (mNdef != null) {
                // Closing and then connecting only when not connected gives a fresh connection
                // whatever state an earlier call left.
                mNdef.close();
                if (!mNdef.isConnected())
                    mNdef.connect();
                // Writability comes from the value cached by checkNDEFFormatable, while the size
                // check below asks the tag again and compares the full encoded length.
                if (!mWritable) {
                    SICLog.i("NFCTypeNDEF", "Read-only tag.");
                    return false;
                }
                int size = ndefMessage.toByteArray().length;
                if (mNdef.getMaxSize() < size) {
                    SICLog.i("NFCTypeNDEF", "Tag doesn't have enough free space.");
                    return false;
                }
                mNdef.writeNdefMessage(ndefMessage);
                SICLog.i("NFCTypeNDEF", "Tag written successfully.");
                mNdef.close();
                return true;
            } else {
                if (mFormatable != null) {
                    try {
                        mFormatable.connect();
                        mFormatable.format(ndefMessage);
                        SICLog.i("NFCTypeNDEF", "Tag written successfully!");
                        mFormatable.close();
                        return true;
                    } catch (IOException e) {
                        SICLog.e("NFCTypeNDEF", "Unable to format tag to NDEF.");
                        // This IOException is caught by the outer handler, which logs again and
                        // throws a new one.
                        throw new IOException();
                    }
                } else {
                    SICLog.i("NFCTypeNDEF", "Tag doesn't appear to support NDEF format.");
                }
            }
        } catch (Exception e) {
            // Every failure reaches the caller as an IOException with no message or cause
            // attached.
            SICLog.e("NFCTypeNDEF", "Failed to write tag" + e.toString());
            throw new IOException();
        }
        // Reached only when the tag has neither an NDEF nor a formatable handle.
        return false;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public String getType() {
        return mType;
    }

    public Boolean isWritable() {
        return mWritable;
    }

    public NdefMessage getCachedNdefMessage() {
        // Null when the current tag has no NDEF handle; otherwise returns the message read at
        // discovery without new tag I/O.
        if (mNdef == null)
            return null;
        return mNdef.getCachedNdefMessage();
    }

}
