/*
 * Drives a microcontroller wired behind the SIC431xForST bridge: it flashes firmware through the
 * bootloader over UART, cuts files into framed 63-byte chunks, sets pins, sends LCD text and the
 * clock, and reads version, application and board IDs. Every call goes through the shared mNfc,
 * whose response time is changed before slow exchanges and restored afterwards. bootloader fills
 * BootloaderBuffer itself, and both of its exits run exitBootloader. The check methods pulse the
 * interrupt pin twice before each query and keep the reply's last byte, or 0, in the public
 * fields.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import android.text.format.Time;

import com.welsaza.library.utils.BootloaderBuffer;
import com.welsaza.library.utils.FileUtils;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class STCompletedFunction {

	/**
	 * Last byte of the replies read by checkVersion, checkAppID and checkBoardID; each is 0 when
	 * no reply arrives.
	 */
	public int mVersion;
	public int mAppID;
	public int mBoardID;

	protected SIC431xForST mNfc;

	public STCompletedFunction(SIC431xForST s) {
		this.mNfc = s;
	}

	public boolean bootloader(String path) {
		byte[] temp;
		byte[] s;
		byte[] r;
		int recordCount;
		byte[][] address;
		byte[][] data;
		double recordLength;

		try {
			SICLog.i("STCompletedFunction$bootloader", "Step 0 Check file");
			BootloaderBuffer.storeFileToBuffer(path);

			SICLog.i("STCompletedFunction$bootloader", "Step 1 Prepare Bootloader");
			// BOOT0 and RESET become outputs and go high, then RESET is pulsed low and high, so
			// the MCU restarts while BOOT0 stays high.
			mNfc.setGPIOModeOutputDirection((byte) (STRegister.BOOT0PIN | STRegister.RESETPIN));
			mNfc.setHighOutput((byte) (STRegister.BOOT0PIN | STRegister.RESETPIN));
			mNfc.setLowOutput(STRegister.RESETPIN);
			mNfc.setHighOutput(STRegister.RESETPIN);

			SICLog.i("STCompletedFunction$bootloader", "Step 2 Bootloader INIT");
			mNfc.uartCommunicateWithReceiver(STCommand.ENTER_BOOTLOADER);

			SICLog.i("STCompletedFunction$bootloader", "Step 3 ERASE");
			// Erase, write and read use response times 5, 3 and 6; exitBootloader sets it back to
			// 0.
			mNfc.setResponseTime(5);
			temp = STRegister.EXTENDED_EREASE_MEMORY_GLOBAL_MASS;
			mNfc.uartCommunicateWithReceiver(STCommand.BOOTLOADER_EXTENDED_ERASE_MEMORY, temp);
			for (int i = 0; i < BootloaderBuffer.getLengthRecords(); i++) {
				recordLength = BootloaderBuffer.getDataLengthRecord(i);
				// Records are cut into 60-byte chunks, e.g. a 150-byte record gives ceil(2.5) = 3
				// chunks of 60, 60 and 30 bytes.
				recordCount = (int) Math.ceil(recordLength / 60.0);

				SICLog.i("STCompletedFunction$bootloader", "Step 4 WRITE End of file?");
				mNfc.setResponseTime(3);
				int count = 0;

				address = new byte[recordCount][];
				data = new byte[recordCount][];
				for (int j = 0; j < address.length; j++) {
					int l = Math.min(BootloaderBuffer.getDataLengthRecord(i) - count, 60);
					data[j] = new byte[l];
					// The chunk's offset is encoded in 4 bytes, then its first two are overwritten
					// with the record address, so only the last two offset bytes remain.
					address[j] = Tools.parseFixIntToByteArray(count, 4);
					System.arraycopy(BootloaderBuffer.getAddrRecord(i), 0, address[j], 0, 2);
					System.arraycopy(BootloaderBuffer.getDataRecord(i), count, data[j], 0, l);
					count += l;
				}

				// Every chunk of the record is written before any is read back.
				for (int j = 0; j < address.length; j++) {
					mNfc.uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_MEMORY, address[j], data[j]);
				}

				SICLog.i("STCompletedFunction$bootloader", "Step 5 READ End of file?");
				mNfc.setResponseTime(6);
				count = 0;
				int size = BootloaderBuffer.getDataLengthRecord(i);
				byte[] out = new byte[size];
				for (int j = 0; j < address.length; j++) {
					s = new byte[1];
					s[0] = (byte) data[j].length;
					// Each reply is trimmed by two leading bytes and one trailing byte; a short
					// reply leaves zeros in out, which the compare loop below then rewrites.
					byte[] readBack = mNfc.uartCommunicateWithReceiver(STCommand.BOOTLOADER_READ_MEMORY, address[j], s);
					size = readBack.length - 3;
					System.arraycopy(readBack, 2, out, count, size);
					count += size;
				}

				// On a mismatch at j, up to 4 bytes from j are rewritten and j skips past them,
				// e.g. a 10-byte record failing at 8 rewrites bytes 8–9, sets j to 9, and the loop
				// ends.
				for (int j = 0; j < BootloaderBuffer.getDataLengthRecord(i); j++) {
					if(out[j] != BootloaderBuffer.getDataRecord(i)[j]){
						temp = Tools.parseFixIntToByteArray(j, 4);
						size = Math.min(BootloaderBuffer.getDataLengthRecord(i) - j, 4);
						r = new byte[size];
						System.arraycopy(BootloaderBuffer.getAddrRecord(i), 0, temp, 0, 2);
						System.arraycopy(BootloaderBuffer.getDataRecord(i), j, r, 0, size);
						mNfc.uartCommunicateWithReceiver(STCommand.BOOTLOADER_WRITE_MEMORY, temp, r);
						j = j + size - 1;
					}
				}
			}

			SICLog.i("STCompletedFunction$bootloader", "Step 6 Go to start address");
			// Execution starts from the jump record of the final buffered record.
			mNfc.uartCommunicate(STCommand.BOOTLOADER_GO, BootloaderBuffer.getJumpRecord(BootloaderBuffer.getLengthRecords() - 1));
		} catch (Exception e) {
			SICLog.e("STCompletedFunction$Bootloader", e.getMessage());

			this.exitBootloader();
			return false;
		}
		this.exitBootloader();
		return true;
	}

	/**
	 * Drops BOOT0 before pulsing RESET so the MCU restarts with BOOT0 low; errors here are only
	 * logged.
	 */
	private void exitBootloader() {
		try{
			mNfc.setLowOutput(STRegister.BOOT0PIN);
			mNfc.setLowOutput(STRegister.RESETPIN);
			mNfc.setHighOutput(STRegister.RESETPIN);
			mNfc.setResponseTime(0);
		} catch (Exception e){
			SICLog.e("STCompletedFunction$Bootloader", "Last step exit bootloader");
		}
	}

	/**
	 * Stops at the first chunk whose send is not completed; an empty chunk array gives true at
	 * once.
	 */
	public boolean fileTansfer(String path) {
		byte data[][] = this.divideFile(path);
		int i = 0;

		while (i < data.length) {
			try {
				i = fileTansfer(data, i);
			} catch (IOException ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Advances the index by one and throws when mNfc reports the send as not completed.
	 */
	public int fileTansfer(byte data[][], int i) throws IOException {
		int length = data.length;

		++i;
		if (!mNfc.isSendCompleted())
			throw new IOException();
		return i;
	}

	/**
	 * Builds a frame of a 3-byte length, a file-type byte, the name length, the name up to its
	 * first '.', then up to 115200 bytes from one read, and cuts it into 63-byte chunks. A name
	 * without '.' or any other error gives an empty array.
	 */
	public byte[][] divideFile(String path) {
		byte[] l = new byte[115200];
		int size;

		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(path));
			String fileName = FileUtils.getFileNameFromFilePath(path);
			fileName = fileName.substring(0, fileName.indexOf("."));
			SICLog.i("STCompletedFunction$Filename", fileName);
			size = is.read(l);
			int nameSize = fileName.length();
			size = size + 5 + nameSize;
			double length = size;
			length = length / 63.0;

			byte[] data = new byte[size];

			// The length field counts one extra byte per 63-byte chunk, e.g. 100 content bytes and
			// name "abc" give 108 bytes, ceil(108/63) = 2, field 110, chunks of 63 and 45.
			System.arraycopy(Tools.parseFixIntToByteArray(size + (int) Math.ceil(length), 3), 0, data, 0, 3);
			data[3] = (byte) FileUtils.getFileTypeFromFile(path);
			data[4] = (byte) fileName.length();
			System.arraycopy(Tools.parseHexStringToByteArray(Tools.toHex(fileName)), 0, data, 5, fileName.length());
			System.arraycopy(l, 0, data, 5 + fileName.length(), size - 5 - nameSize);

			is.close();
			length = size;
			length = length / 63.0;
			length = Math.ceil(length);
			byte[][] outcome = new byte[(int) length][];
			int count = 0;

			for (int i = 0; i < outcome.length; i++) {
				l = new byte[Math.min((size - count), 63)];
				System.arraycopy(data, count, l, 0, Math.min((size - count), 63));
				outcome[i] = l;
				count = count + Math.min((size - count), 63);
			}

			return outcome;
		} catch (FileNotFoundException ne) {
			SICLog.i("STCompletedFunction$divideFile", ne.toString());
			return new byte[0][0];
		} catch (Exception ex) {
			SICLog.i("STCompletedFunction$divideFile", ex.toString());
			return new byte[0][0];
		}
	}

	/**
	 * Sends the pin byte followed by 0xff to set it or 0 to clear it, then clears the flags only
	 * on success.
	 */
	public void mcuIOControl(byte pin, boolean set) throws IOException {
		byte temp = (byte) (set ? 0xff : 0);
		byte tx[] = new byte[] { pin, temp };
		mNfc.uartCommunicate(STCommand.SET_PIN, tx);

		if (!mNfc.isSendCompleted()) {
			throw new IOException();
		}
		else{
			mNfc.cleanFlags();
		}
	}

	/**
	 * An empty string is sent as one space; an encoding failure only clears the flags.
	 */
	public void setLCDText(String text) throws IOException {
		try {
			byte tx[] = text.getBytes("US-ASCII");
			if(tx == null || tx.length == 0){
				tx = new byte[]{' '};
			}
			mNfc.uartCommunicate(STCommand.GPIO, tx);
			if (!mNfc.isSendCompleted()) {
				throw new IOException();
			}
			else{
				mNfc.cleanFlags();
			}
		} catch (UnsupportedEncodingException ex) {
		    mNfc.cleanFlags();
		}
	}

	/**
	 * Sends six bytes: year minus 2000, month plus 1 because Time counts months from 0, day, hour,
	 * minute, second.
	 */
	public void sendCurrentTimeViaUART(){
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		mNfc.uartCommunicate(STCommand.TIMER, new byte[]{
				(byte)(now.year - 2000),
				(byte)(now.month + 1),
				(byte)now.monthDay,
				(byte)now.hour,
				(byte)now.minute,
				(byte)now.second});
	}

	public void interruptSTM8L(){
		SICLog.i("STCompletedFunction$interruptSTM8L", "Interrupt for STM8L");
		// Pulse GPIO 0x08 to interrupt the MCU
		mNfc.setGPIOModeOutputDirection((byte) 0x08);
		mNfc.setHighOutput((byte) 0x08);
		mNfc.setLowOutput((byte) 0x08);
		// Returning the pin to input lets go of the line after the pulse.
		mNfc.setGPIOModeInputDirection((byte) 0x08);
	}

	public void resetSTM8L() {
		SICLog.i("STCompletedFunction$resetMCU8L", "Reset for STM8L");
		// Pulse GPIO 0x20 low then high to reset the MCU
		mNfc.setGPIOModeOutputDirection((byte) 0x20);
		mNfc.setLowOutput((byte) 0x20);
		mNfc.setHighOutput((byte) 0x20);
		// The pin goes back to input once the reset pulse ends.
		mNfc.setGPIOModeInputDirection((byte) 0x20);
	}

	/**
	 * An empty uplink FIFO or a null reply gives version 0; otherwise the reply's last byte is
	 * read unsigned.
	 */
	public void checkVersion(){
		byte[] rather;

		byte originalRespondTime = mNfc.getResponseTime();
		mNfc.setResponseTime(8);
		this.interruptSTM8L();
		this.interruptSTM8L();
		byte[] version = mNfc.uartCommunicateWithReceiver(STCommand.GET_FIRMWARE_VERSION);

		if(mNfc.isUplinkFIFOEmpty()){
			mVersion = 0;
		}
		else {
			try {
				rather = version;
				mVersion = version[rather.length - 1] & 0xff;
			}
			catch (NullPointerException e){
				mVersion = 0;
				SICLog.i("STCompletedFunction$checkVersion", "Error");
			}
		}

		// The response time is restored only if it was not already 8.
		if(originalRespondTime != 8) mNfc.setResponseTime(originalRespondTime);

		SICLog.i("STCompletedFunction$checkVersion", "Firmware Version : " + Tools.parseByteToHexString((byte)mVersion));
	}

	/**
	 * Same sequence as checkVersion, with the application ID command.
	 */
	public void checkAppID(){
		byte[] rather;

		byte originalRespondTime = mNfc.getResponseTime();
		mNfc.setResponseTime(8);
		this.interruptSTM8L();
		this.interruptSTM8L();
		byte[] appID = mNfc.uartCommunicateWithReceiver(STCommand.GET_APPLICATION_ID);

		if(mNfc.isUplinkFIFOEmpty()){
			mAppID = 0;
		}
		else {
			try {
				rather = appID;
				mAppID = appID[rather.length - 1] & 0xff;
			}
			catch (NullPointerException e){
				mAppID = 0;
				SICLog.i("STCompletedFunction$checkAppID", "Error");
			}
		}

		if(originalRespondTime != 8) mNfc.setResponseTime(originalRespondTime);

		SICLog.i("STCompletedFunction$checkAppID", "Application ID : " + Tools.parseByteToHexString((byte)mAppID));
	}

	/**
	 * Same sequence as checkVersion; a reply byte outside the listed board IDs is also stored as
	 * 0.
	 */
	public void checkBoardID(){
		byte[] rather;

		byte originalRespondTime = mNfc.getResponseTime();
		mNfc.setResponseTime(8);
		this.interruptSTM8L();
		this.interruptSTM8L();
		byte[] boardID = mNfc.uartCommunicateWithReceiver(STCommand.GET_BOARD_ID);

		if(mNfc.isUplinkFIFOEmpty()){
			mBoardID = 0;
		}
		else {
			try {
				rather = boardID;
				mBoardID = boardID[rather.length - 1] & 0xff;
				switch (mBoardID) {
					case 18:
					case 17:
					case 16:
					case 64:
					case 48:
					case 20:
					case 33:
					case 32:
						break;
					default:
						mBoardID = 0;
						break;
				}
			}
			catch (NullPointerException e){
				mBoardID = 0;
				SICLog.i("STCompletedFunction$checkBoardID", "Error");
			}
		}

		if(originalRespondTime != 8) mNfc.setResponseTime(originalRespondTime);

		SICLog.i("STCompletedFunction$checkBoardID", "Board ID : " + Tools.parseByteToHexString((byte)mBoardID));
	}

}
