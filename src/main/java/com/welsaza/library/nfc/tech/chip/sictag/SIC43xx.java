/*
 * Drives a SIC43 NFC Type A tag: raw transfers and response flags come from NFCTypeA, while NDEF
 * work goes to one NFCTypeNDEF helper. The helper field is static, so each constructor replaces it
 * for every instance. A transceive failure flagged 126 is turned into 125, so isSendCompleted
 * treats it as a lost tag. The write methods fill the helper's records, then write them, and
 * return false on any exception.
 */
package com.welsaza.library.nfc.tech.chip.sictag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.nfc.tech.chip.protocol.NDEFHandler;
import com.welsaza.library.nfc.tech.mandatory.NFCTypeA;
import com.welsaza.library.nfc.tech.optional.NFCTypeNDEF;
import com.welsaza.library.utils.SICLog;

import java.io.IOException;

/**
* SIC43Nxx NFC Type A tag
*
*/
public class SIC43xx extends NFCTypeA implements NDEFHandler{
	
	protected static NFCTypeNDEF mNdef;
	public SIC43xx(Activity activity) {
		super(activity);
		mNdef = new NFCTypeNDEF(activity);
	}
	
	public SIC43xx(Context context) {
		super(context);
		mNdef = new NFCTypeNDEF(context);
	}

	@Override
	public boolean onNewIntent(Activity activity, Intent intent) {
		if( super.onNewIntent(activity, intent)){
			// The NDEF check only logs; the result depends only on whether the base class accepted
			// the intent as Type A.
			if(mNdef.checkNDEFFormatable())
				SICLog.i("onNewIntent", "NDEF Active");
			
			return true;
		}
		return false;
	}
	
	@Override
	public byte[] autoTransceive(byte[] dataOutput) {
		byte[] data = super.autoTransceive(dataOutput);
		// Transceiver exceptions are reported as tag lost
		if(mResponseFlags == 126)
			mResponseFlags = 125;
		
		return data;
	}
	
	@Override
	public boolean isSendCompleted() {
		// Unlike the base check, a NAK (15) does not fail this test; only flag 125 or a dead
		// connection does.
		if(mResponseFlags != 125 && isTagAlive())
			return true;
		else
			return false;
	}
	
	@Override
	public void requestTag() {
		// Runs on its own thread so the caller is not blocked; it sends three empty frames with a
		// 100 ms timeout on ICE_CREAM_SANDWICH and later, then closes the connection.
		new Thread(new Runnable() {

			@Override
			public void run() {				
				try {
					if(!mNfcA.isConnected())
						mNfcA.connect();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						mNfcA.setTimeout(100);
					mNfcA.transceive(new byte[]{});
					mNfcA.transceive(new byte[]{});
					mNfcA.transceive(new byte[]{});
					mNfcA.close();
				} catch (Exception e) {
					// Any failure, including a lost tag, is only logged and ends the thread; the
					// caller gets no result.
					SICLog.i("requestTag", "Request Tag");
				}
			}
		}).start();
	}
	
	/**
	 * Write default SIC demo application
	 * @return {@code true} if write completed <p>
	 * {@code false} if write error
	 */
	public boolean writeNDEFDemoApplication() {
		try {
			// Only record 0 is removed here, whereas writeSICApplication clears all records first.
			mNdef.removeRecords(0);
			// On older platform levels the record is skipped, but writeNDEF still runs with
			// whatever records remain.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				mNdef.addRecords(NdefRecord.createMime("sic:app/whac_a_mole", null));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				mNdef.addRecords(NdefRecord.createApplicationRecord(""));
			
			return mNdef.writeNDEF();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Write SIC application
	 * @return {@code true} if write completed <p>
	 * {@code false} if write error
	 */
	public boolean writeSICApplication(String mimeType, String packageName) {
		try {
			mNdef.clearRecords();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				mNdef.addRecords(NdefRecord.createMime(mimeType, null));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				mNdef.addRecords(NdefRecord.createApplicationRecord(packageName));
			
			return mNdef.writeNDEF();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void cleanNDEF() {
		byte[] cleanBlockArray = new byte[5];
		// Covers blocks 0x04 through 0x33 inclusive, 48 blocks, each written with the block number
		// in byte 0 followed by four zero bytes.
		for(int numOfBlock = 0x04; numOfBlock <= 0x33; numOfBlock++) {
			cleanBlockArray[0] = (byte) numOfBlock;
			commandsTransceive(MFCLCommand.WRITE_EEPROM, cleanBlockArray);
		}
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
	}
	
	/** 
	 *  Write OTP
	 */
	public void writeOTP() {
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[]{});
	}

	@Override
	public void addRecords(NdefRecord ndefRecord) {
		mNdef.addRecords(ndefRecord);
	}

	@Override
	public void removeRecords(int removeIndex) {
		mNdef.removeRecords(removeIndex);
	}

	@Override
	public boolean writeNDEFRecords() throws IOException, FormatException {		
		return mNdef.writeNDEF();
	}

	@Override
	public int getNDEFSize() {
		return mNdef.getMaxSize();
	}

	@Override
	public String getNDEFFormat() {
		return mNdef.getType();
	}

	@Override
	public Boolean isNDEFWritable() {
		return mNdef.isWritable();
	}
	
	@Override
	public NdefMessage getCachedNdefMessage() {
		return mNdef.getCachedNdefMessage();
	}
}
