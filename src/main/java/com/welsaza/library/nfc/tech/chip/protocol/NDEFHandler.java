/*
 * Declares operations for an NDEF store: reporting size, format and writability, staging
 * NdefRecord additions or index-based removals, writing the records, and returning a cached
 * NdefMessage.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.IOException;

public interface NDEFHandler {

    int getNDEFSize();

    String getNDEFFormat();

    Boolean isNDEFWritable();

    void addRecords(NdefRecord ndefRecord);

    void removeRecords(int index);

    boolean writeNDEFRecords() throws IOException, FormatException;

    NdefMessage getCachedNdefMessage();
}
