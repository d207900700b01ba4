package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;

public class NFCTypeA extends Nfc {
	/** Busy flags guarding a single transceive and a whole command */
	private static boolean mCriticalState, mLongTermCriticalState;
	
	/** Shared transmit and receive buffers */
	private static byte[][] mRawReceive, mRawTransmission;
	
	/** Tag set timeout time default 500 mS */
	private int mTimeout = 500;
	
	/** RFD response code */
	protected byte mResponseFlags = 124;
	/**
	 * Flag for E2 protocol gen respose code
	 */
	protected static boolean mE2Response;
	
	public NFCTypeA(Activity activity) {
		super(activity);
	}
	
	public NFCTypeA(Context context) {
		super(context);
	}

	/**
	 * callback intent
	 * @param intent {@code NfcAdapter.EXTRA_TAG}
	 * @return <p> {@code true} if tech is type A <p>
	 * {@code false} if tech is not type A
	 */
	@Override
	public boolean onNewIntent(Activity activity, Intent intent) {
		mResponseFlags = 124;
		super.onNewIntent(activity, intent);
		if((getRFTechnology() & 0x20) == 0x20)
			return true;
		else
			return false;
	}
	
	/**
	 * Check tag is alive
	 * @return tag's state
	 */
	public boolean isTagAlive() {
		boolean tagAlive = false;
		
		try {
			mNfcA.isConnected();
			if(mResponseFlags != 126 && mResponseFlags != 125)
				tagAlive = true;
		} catch (Exception e) {
			tagAlive = false;
		}
		return tagAlive;
	}
	
	/**
	 * Request tag
	 */
	public void requestTag() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				setTimeout(100);
				autoTransceive(new byte[]{(byte) 0xB0});
			}
		}).start();
	}
	
	/**
	 * Transmission and receive data
	 * 
	 * @param output		Data which will send to tag
	 * 
	 * @return Data which received from the tag
	 * @throws IOException 
     * @see TagLostException
	 */
	public byte[] transceive(byte[] output) throws IOException{
		return mNfcA.transceive(output);
	}
	
	/**
	 * Transmission and receive data for SIC43Nxx
	 * 
	 * @param output		Data which will send to tag
	 * 
	 * @return Data which received from the tag
	 */
	public synchronized byte[] autoTransceive(byte[] output) {
		mRawTransmission = new byte[1][0];
		mRawTransmission[0] = output;
		mRawReceive = new byte[1][0];
		mRawReceive[0] = null;
        
		while(mCriticalState);
        mCriticalState = true;
		try {
			connect();
			mRawReceive[0] = mNfcA.transceive(mRawTransmission[0]);
		} catch (Exception e) {
			if(e.getMessage() != null) {
				SICLog.e("TypeA$autoTransceive", e.getMessage());
				/** Transceive failed */
				if((e.getMessage()).contains("Transceive failed"))
					mResponseFlags = 126;
				else
					mResponseFlags = 125;
			}
			else
				mResponseFlags = 125;
		}
		mCriticalState = false;
		return mRawReceive[0];
	}
	
	/**
	 * Transmission and receive data for SIC43Nxx, several buffers in sequence
	 * 
	 * @param output		Data which will send to tag
	 * 
	 * @return Data which received from the tag
	 */
	public synchronized byte[][] autoTransceive(byte[]... output) {
		mRawTransmission = output;
		mRawReceive = new byte[output.length][1];
		
		while(mCriticalState);
		mCriticalState = true;
		byte[][] response = new byte[output.length][];
		try {
			connect();
			byte index = 0;
			for (byte[] buff : output) {
				response[index++] = mNfcA.transceive(buff);
			}
        } catch (Exception e) {
			if(e.getMessage() != null) {
				SICLog.e("TypeA$autoTransceive", e.getMessage());
				/** Transceive failed */
				if((e.getMessage()).contains("Transceive failed"))
					mResponseFlags = 126;
				else
					mResponseFlags = 125;
			}
			else
				mResponseFlags = 125;
        }
		mCriticalState = false;
		return response;
	}
	
	/**
	 * Connect to the tag
     * @throws NullPointerException 
     * 
     * @see TagLostException
     * @throws IOException 
	 */
	public void connect() throws IOException, NullPointerException {
		try {
			if(mNfcA.isConnected() == false){
				mNfcA.connect();
				mNfcA.setTimeout(mTimeout);
			}
		} catch (IOException e) {
			throw new IOException();
		}catch (NullPointerException e) {
			throw null;
		}
    }
	
	/**
	 * Disconnect to the tag
     * @throws NullPointerException 
     * 
     * @see TagLostException
     * @throws IOException 
	 */
	public void close() throws IOException, NullPointerException {
		try {
			if(mNfcA.isConnected())
				mNfcA.close();
		} catch (IOException e) {
			throw new IOException();
		}catch (NullPointerException e) {
			throw null;
		}
    }
	
	/**
	 * Commands transceives
	 * 
	 * @param cmd 	Command selected
	 * @param data 		Data for transmit
	 * @return 			Data received
	 */
	public byte[] commandsTransceive(CommandsHandler cmd, byte[] data) {
		while(mLongTermCriticalState);
    	mLongTermCriticalState = true;
		byte[] dataOut = cmd.getBuffer(data);
		byte[] dataIn = null;
		
		if(!isTagAlive()) {
			SICLog.e("TypeA$commandsTransceive", "Block data transmission");
			mLongTermCriticalState = false;
			return null;
		}
		
		if(dataOut == null) {
			SICLog.i("TypeA$commandsTransceive", "Please check data input.");
			mLongTermCriticalState = false;
			return null;
		}
		
		cleanFlags();
		mE2Response = false;
		SICLog.i("TypeA$commandsTransceive", "Buffer (" + dataOut.length + ") : " + Tools.parseByteArrayToHexString(dataOut));
		try {
			if(cmd.equals(MFCLCommand.COMPATIBILITY_WRITE_EEPROM)) {
				mE2Response = true;
				byte[] address = MFCLCommand.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data);
				// Shift the content left by one byte in place, dropping the address byte
				System.arraycopy(data, 1, data, 0, data.length - 1);
				byte[] dataComb = MFCLCommand.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data);
				byte[][] indatas = autoTransceive(address, dataComb);
				dataIn = indatas[1];
			}else if(cmd.equals(MFCLCommand.WRITE_EEPROM)) {
				mE2Response = true;
				dataIn = autoTransceive(dataOut);
			}else if(cmd.equals(MFCLCommand.READ_EEPROM)) {
				mE2Response = true;
				dataIn = autoTransceive(dataOut);
			}else{				
				dataIn = autoTransceive(dataOut);
			}
			
			checkDataReceived(dataIn);
		} catch (Exception e) {
			mResponseFlags = 125;
			SICLog.e("TypeA$commandsTransceive", "NFC communicate exception.");
		}

		mLongTermCriticalState = false;
		return dataIn;
	}
	
	/**
	 * Commands transceives
	 * 
	 * @param cmd 	To select command sequence
	 * @param data  Command buffer
	 * @return 		Data received
	 */
	
	public byte[][] commandsTransceive(CommandsHandler cmd, byte[]... data) {
		byte[][] dataOut = new byte[data.length][];
		byte[][] dataIn = null;
		
		if(!isTagAlive()) {
			SICLog.e("TypeA$commandsTransceive", "Block data transmission");
			mLongTermCriticalState = false;
			return null;
		}
		
		if(data.length == 0) {
			SICLog.i("TypeA$commandsTransceive", "Please check data input.");
			mLongTermCriticalState = false;
			return null;
		}
		while(mLongTermCriticalState);
    	mLongTermCriticalState = true;
		
		int i = 0;
		for (byte[] buff : data) {
			dataOut[i++] = cmd.getBuffer(buff);
			SICLog.i("TypeA$commandsTransceive", "Buffer (" + data.length + ") : " + Tools.parseByteArrayToHexString(dataOut[i - 1]));
		}
		cleanFlags();
		mE2Response = false;
		try {			
			if(cmd.equals(MFCLCommand.COMPATIBILITY_WRITE_EEPROM)) {
				mE2Response = true;
				dataIn = autoTransceive(MFCLCommand.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data[0]), MFCLCommand.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data[1]));
			}else if(cmd.equals(MFCLCommand.WRITE_EEPROM)) {
				mE2Response = true;
				dataIn = autoTransceive(dataOut);
			}else if(cmd.equals(MFCLCommand.READ_EEPROM)) {
				mE2Response = true;
				dataIn = autoTransceive(dataOut);
			}else{				
				dataIn = autoTransceive(dataOut);
			}
			checkDataReceived(dataIn);
		} catch (Exception e) {
			mResponseFlags = 125;
			SICLog.e("TypeA$commandsTransceive", "NFC communicate exception.");
		}

		mLongTermCriticalState = false;
		return dataIn;
	}
	
	/**
	 * Commands transceives with exception
	 * 
	 * @param cmd 	Command selected
	 * @param data 		Data for transmit
	 * @return 			Data received
	 * @see 			TagLostException
	 */
	public byte[] commandsTransceiveWithException(CommandsHandler cmd, byte[] data) throws TagLostException {
		byte[] dataIn = commandsTransceive(cmd, data);
		
		if(isSendCompleted() == false)
			throw new TagLostException();
		
		return dataIn;
	}
	
	/**
	 * Commands transceives with exception
	 * 
	 * @param cmd 	Command selected
	 * @param data 		Data for transmit
	 * @return 			Data received
	 * @see 			TagLostException
	 */
	public byte[][] commandsTransceiveWithException(CommandsHandler cmd, byte[]... data) throws TagLostException {
		byte[][] dataIn = commandsTransceive(cmd, data);
		
		if(isSendCompleted() == false)
			throw new TagLostException();
		
		return dataIn;
	}
	
	/**
	 * Check critical state
	 * @return {@code true} if a transmission is in progress
	 */
	protected boolean checkCriticalState() {
		return (mCriticalState | mLongTermCriticalState);
	}
	
	/**
	 * Check received data
	 * 
	 * @param data 		Received data
	 */
	protected void checkDataReceived(byte[] data) {
		try {
			Preconditions.checkNotNull(data);
			if(mE2Response) {
				mResponseFlags = 127;
				mE2Response = false;
				return;
			}
			if(data.length == 0) {
				mResponseFlags = 125;
			}else {
				SICLog.i("TypeA$nfcCommunicate", "Receive (" + data.length + ") : " + Tools.parseByteArrayToHexString(data));
				mResponseFlags = data[0];
			}
			
		} catch (NullPointerException e) {
			SICLog.e("TypeA$checkDataReceived", "Data receive is null pointer exception.");
		}
		if(mResponseFlags == 124)		
			mResponseFlags = 126;
	}
	
	private void checkDataReceived(byte[]... datas) {
		for(byte[] data : datas)
			checkDataReceived(data);
	}
	
	/**
	 * Clean all flags
	 */
	public void cleanFlags() {
		mResponseFlags = 124;
	}
	
	/**
	 * Check send has completed
	 */
	public boolean isSendCompleted() {
		if(mResponseFlags != 15 && isTagAlive())
			return true;
		else
			return false;
	}

	public void setTimeout(int timeoutMillis) {
		mTimeout = timeoutMillis;
	}

	public byte[] getAtqa() {
		return mNfcA.getAtqa();
	}

	public int getMaxTransceiveLength() {
		return mNfcA.getMaxTransceiveLength();
	}

	public short getSak() {
		return mNfcA.getSak();
	}

	public int getTimeout() {
		return mTimeout;
	}

	public byte getResponseFlags() {
		return mResponseFlags;
	}
	
	public static String getFlagString(int responseFlag) {
		String message;
		switch (responseFlag) {
		case 10:
			message = "Positive acknowledge indicate operation is successful. (ACK)";
			break;
		case 15:
			message = "Negative acknowledge indicate accessing address is out of range or accessed block is locked.  (NAK)";
			break;
		case 124:
			message = "Empty flag. (Programmable)";
			break;
		case 125:
			message = "Tag was lost flag. (Programmable)";
			break;
		case 126:
			message = "The transceiver has some problem. (Programmable)";
			break;
		case 127:
			message = "4 bit response was ACK or NAK flag. (Programmable)";
			break;
		default:
			message = "Unknown Flag";
			break;
		}
		return message;
	}
	
	public static String getShortFlag(int responseFlag) {
		String message;
		switch (responseFlag) {
		case 10:
			message = "";
			break;
		case 15:
			message = "";
			break;
		case 124:
			message = "CLEAN";
			break;
		case 125:
			message = "Tag lost";
			break;
		case 126:
			message = "Exception";
			break;
		default:
			message = " - ";
			break;
		}
		return message;
	}
}
