package com.welsaza.library.nfc.tech.chip.sic431x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.nfc.TagLostException;
import android.os.Build;

import com.welsaza.library.nfc.tech.chip.protocol.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.protocol.MFCLCommand;
import com.welsaza.library.nfc.tech.chip.protocol.UARTHandler;
import com.welsaza.library.nfc.tech.chip.sictag.SIC43xx;
import com.welsaza.library.nfc.tech.mandatory.NFCTypeA;
import com.welsaza.library.nfc.tech.optional.NFCTypeNDEF;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;

public class SIC431x extends SIC43xx implements GPIOHandler , UARTHandler{

	/**
	 *  when receive data, mDataReceive will remove flag. 
	 */
	private static byte[] mDataReceive;

	public static final int MAX_SIZE_PACKET 	= 0x40;
	public static final int MAX_SIZE_PAYLOAD 	= MAX_SIZE_PACKET -1;

	public static final int MAX_SIZE_DATA_BL	= MAX_SIZE_PAYLOAD - 3;

	/***
	 * @param activity
	 */
	public SIC431x(Activity activity) {
		super(activity);
		mNdef = new NFCTypeNDEF(activity);
	}
	/***
	 * @param context
	 */
	public SIC431x(Context context) {
		super(context);	
		mNdef = new NFCTypeNDEF(context);
		}

	/************************************************************
	 * 
	 * 				UART function
	 * 
	 *************************************************************/

	private	static boolean isUARTEnabled;
	/**
	 * @param 	isUARTEnabled
	 */
	public void setUARTEnable (boolean isUARTEnabled) {
		this.isUARTEnabled = isUARTEnabled;
	}

	/***
	 * @param activity
	 * @param intent
	 * @return
	 */

	public boolean onNewIntent(Activity activity, Intent intent){
		if(super.onNewIntent(activity, intent) == true){
			clearFlagsRegister();
			if(isSendCompleted()){
				syncGPIO();	//must sync the GPIO before setting the GPIO
				if(isSendCompleted() && isUARTEnabled == true) 
					initUART();
			}
		}
		else 
			return false;

		return isSendCompleted();
	}

	/************************************************************
	 * 
	 * 				SIC431X function
	 * 
	 *************************************************************/

	/**
	 * this function is used to wake the tag
	 */
	public void requestTag(){
		new Thread(new Runnable()  {
			public void run() {
				try {
					if (mNfcA.isConnected() != true) mNfcA.connect();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						mNfcA.setTimeout(100);	//only works in API Level >= 14
					mNfcA.transceive(new byte[0]);
					mNfcA.transceive(new byte[0]);
					mNfcA.transceive(new byte[0]);
					mNfcA.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start(); 
	}

	/**
	 * Supply voltage power status
	 * @return powerStatus
	 */
	public byte getPowerStatus() {
		byte[] response = autoTransceive(new byte[] {(byte) 0xB5, (byte) 0x01});

		if (super.isSendCompleted() && response != null && response.length > 1) {
			return response[1];
		}
		return 0;
	}

	/**
	 * get detail flag string
	 * @param flag
	 */
	public static String getShortFlag(int flag){
		String eventFlag="";

		switch(flag){
		case 26:
			eventFlag="";
			break;
		default:
			if((flag & ~0x7F) == -128) {
				if((flag &0x01) == (byte)0x01) eventFlag += "";
				if((flag &0x02) == (byte)0x02) {
					if(eventFlag != "") 
						eventFlag += "/";
					eventFlag += "";
				}
				if((flag &0x04) == (byte)0x04) {
					if(eventFlag != "") 
						eventFlag += "/";
					eventFlag += "";
				}
				if((flag &0x08) == (byte)0x08) {
					if(eventFlag != "") 
						eventFlag += "/";
					eventFlag += "";
				}
				if((flag &0x10) == (byte)0x10) {
					if(eventFlag != "") 
						eventFlag += "/";
					eventFlag += "";
				}
				if((flag &0x20) == (byte)0x20) {
					if(eventFlag != "") 
						eventFlag += "/";
					eventFlag += "UART_FAIL";
				}	
			}
			else 
				eventFlag = NFCTypeA.getShortFlag(flag);
		}
		return  eventFlag;
	}

	/**
	 * get detail flag string
	 * @param flag
	 */
	public static String getFlagString(int flag){
		switch(flag){
		case -128:
			return "Negative Acknowledge. (B_NAK)";
		case 26:
			return "Positive acknowledge indicate operation is successful. (B_ACK)";
		case 0x08:
			return "Insufficient input RF power. (PWR_LOW)";
		case 0x01:
			return "Downlink FIFO Overflow. (DL_FIFO_OVF)";
		case 0x04:
			return "Uplink FIFO Overflow. (UL_FIFO_OVF)";
		case 0x02:
			return "Uplink FIFO Empty. (UL_FIFO_EMP)";
		case 0x10:
			return "Voltage on XVDD Drop. (XVDD_DROP)";
		case 0x20:
			return "UART is fail. (UART_FAIL)";
		default:
			return NFCTypeA.getFlagString(flag);	
		}
	}

	/**
	 * read 1 Byte register data
	 * @param address
	 * @return the last byte of response
	 */
	public byte readRegister (byte address) {
		byte[] response = commandsTransceive ( Command.READ_REGISTER_PAGE, new byte[] {address});
		return response != null && response.length > 1 ? response[ 1] : 0;
	}
	/**
	 * read more than 1 Byte register base address
	 * @param addr [..]
	 */
	public byte[]  readRegister (byte... addr) {
		int len = addr.length;
		byte[] data = new byte[ len];
		byte[][] commands = new byte[ len][];

		for (int j= 0; j< len; j ++) {
			commands[ j] = new byte[] { addr[ j]};
		}

		byte[][] response = commandsTransceive ( Command.READ_REGISTER_PAGE , commands);

		for (int i= 0; i< len; i ++) {
			data[ i] = response[ i][ 1];
		}

		return data;
	}

	/**
	 * write 1 Bytes register data
	 * @param addrReg
	 * @param data
	 */
	public void writeRegister (byte addrReg, byte data) {
		writeRegister(new byte[][] {{ addrReg, data}});
	}

	public void writeRegister(byte[]... commands){
		commandsTransceive(Command.WRITE_REGISTER_PAGE, commands);
	}
	/**
	 * must catch tag lost exception when execute this block
	 * @param addrReg
	 * @param data
	 * @throws TagLostException
	 */
	public void writeRegisterWithException (byte addrReg, byte data) throws TagLostException {
		writeRegisterWithException(new byte[][] {{ addrReg, data }});
	}
	/**
	 * 
	 * @param commands
	 * @throws TagLostException
	 */
	public void writeRegisterWithException (byte[]... commands) throws TagLostException{
		writeRegister(commands);
		if(!isSendCompleted()) {
			SICLog.e("SIC431x$configRegisterWithException","Tag Lost Exception");	
			throw new TagLostException();
		}
	}
	/*******************************************************************************************************
	 * 												Registers 
	 *******************************************************************************************************/
	/**
	 * @param level
	 */
	public void setResponseTime (int level) {
		writeRegister((byte) 0x03, (byte) level);
	}
	/**
	 * @return
	 */
	public byte getResponseTime () {
		return readRegister((byte) 0x03);
	}

	/************************************************************
	 * 
	 * 				Commands
	 * 
	 *************************************************************/
	/**
	 * clear all flags in the flag register
	 */
	public void clearFlagsRegister() {
		commandsTransceive(Command.CLEAR_FLAGS, Tools.parseFixIntToByteArray(0xFF));
	}
	/**
	 * receive data from UART send to Tag
	 * @return
	 */
	public byte[] receiveDataFromUART() {
		return commandsTransceive(Command.RXUR, Tools.parseIntToByteArray(0));
	} 

	/**
	 * send data from Tag to UART
	 * @param data
	 * @return flagResponse
	 */
	public byte[] sendDataViaUART (byte[] data) {
		return commandsTransceive( Command.TXRU, data);
	}
	/**
	 * impulse command with multi payload
	 * @param datas
	 * @return
	 */
	public byte[][] sendDataViaUART (byte[]... datas) {
		return commandsTransceive(Command.TXRU, datas);
	}

	/************************************************************
	 * 
	 * 				GPIO	function
	 * 
	 *************************************************************/

	private byte GPIO_Dir;
	private byte GPIO_Mode;
	private byte GPIO_Out; // output when write
	private byte GPIO_Pullup;

	@Override
	public void syncGPIO() {
		byte[] data;
		try {
			//if the tag is lost, it will lost register bits
			data = readRegister((byte) 0x08, (byte) 0x09, (byte) 0x0A);
			Preconditions.checkNotNull(data);
			Preconditions.checkElementIndex(2, data.length);
			this.GPIO_Dir = data[0];
			this.GPIO_Mode = data[1];
			this.GPIO_Out = data[2];		
		} catch (Exception e) {
			
			e.getStackTrace();
			SICLog.e("", "GPIO is not sync with register.");
		}

	}

	@Override
	public byte configGPIO(int address, int NBit, int Value) {
		switch (address) {
		case 8:
			setBitGPIODirection(NBit, Value);
			return GPIO_Dir;
		case 9:
			setBitGPIOMode(NBit, Value);
			return GPIO_Mode;
		case 10:
			setBitGPIOOut(NBit, Value);
			return GPIO_Out;
		default:
			SICLog.i("", "the address is incorrect.");
			break;
		}
		return 0;
	}

	@Override
	public byte getGPIODirection() {
		return GPIO_Dir;
	}

	@Override
	public void setGPIODirection(byte val) {
		GPIO_Dir = val;
		writeRegister((byte) 0x08, val);
	}

	@Override
	public void setBitGPIODirection(int N, int val) {
		byte u = (byte) N;
		if (val == 0)
			GPIO_Dir = (byte) (GPIO_Dir & (~u)); // set GPIO pin to input
		else
			GPIO_Dir = (byte) (GPIO_Dir | u); // set GPIO pin to output
		writeRegister((byte) 0x08, GPIO_Dir);
	}

	@Override
	public byte getGPIOMode() {
		return GPIO_Mode;
	}

	@Override
	public void setGPIOMode(byte val) {
		GPIO_Mode = val;
		writeRegister((byte) 0x09, val);
	}

	@Override
	public void setBitGPIOMode(int N, int val) {
		byte u = (byte) N;
		if (val == 0)
			GPIO_Mode = (byte) (GPIO_Mode & (~u)); // set pin to GPIO mode
		else
			GPIO_Mode = (byte) (GPIO_Mode | u); // set pin to function mode
		writeRegister((byte) 0x09, GPIO_Mode);
	}

	@Override
	public byte getGPIOOut() {
		return GPIO_Out;
	}

	@Override
	public void setGPIOOut(byte val) {
		GPIO_Out = val;
		writeRegister((byte) 0x0A, val);
	}

	@Override
	public void setBitGPIOOut(int N, int val) {
		byte u = (byte) N;
		if (val == 0)
			GPIO_Out = (byte) (GPIO_Out & (~u)); // drive pin low
		else
			GPIO_Out = (byte) (GPIO_Out | u); // drive pin high
		writeRegister((byte) 0x0A, GPIO_Out);
	}

	public Byte getGPIOIn() {
		byte[] comman = { 0x0B };
		byte[] response = commandsTransceive(Command.READ_REGISTER_PAGE, comman);
		try {
			Preconditions.checkElementIndex(1, response.length);
			return response[1];
		} catch (Exception e) {
			SICLog.e("", "Can not get GPIO input.");
			e.getStackTrace();
		}
		return null;
	}

	/** get specific GPIO in
	 * 
	 * @param N, address of GPIO
	 * @return
	 */
	public Byte getBitGPIOIn(int N) {
		byte[] comman = { 0x0B };
		byte[] response = commandsTransceive(Command.READ_REGISTER_PAGE, comman);
		try {
			Preconditions.checkElementIndex(1, response.length);
			if ((response[1] & N) == N)
				return 1;
			else
				return 0;
		} catch (Exception e) {
			SICLog.e("", "Can not get GPIO input.");
			e.getStackTrace();
		}
		return null;
	}

	/** set GPIO in GPIO mode, input direction
	 * 
	 * @param N, Address of GPIO
	 */
	public void setGPIOModeInputDirection(int N) {
		configGPIO(0x08, N, 0);
		configGPIO(0x09, N, 0);
	}

	/**
	 *  set GPIO in GPIO mode, Output direction
	 * @param N, Address
	 */
	public void setGPIOModeOutputDirection(int N) {
		configGPIO(0x08, N, 1);
		configGPIO(0x09, N, 0);
	}

	/**
	 *  set GPIO in mode function, Input direction
	 * @param N, Address
	 */

	public void setFunctionModeInputDirection(int N) {
		configGPIO(0x08, N, 0);
		configGPIO(0x09, N, 1);
	}

	/**
	 * set GPIO in mode function, Output direction
	 * @param N
	 */
	public void setFunctionModeOutputDirection(int N) {
		configGPIO(0x08, N, 1);
		configGPIO(0x09, N, 1);
	}

	/**
	 * Config GPIO map out high output
	 * @param N, address
	 */
	public void setHighOutput(int N) {
		configGPIO(0x0A, N, 1);
	}

	/**
	 * config GPIO low output
	 * @param N, Address
	 */
	public void setLowOutput(int N) {
		configGPIO(0x0A, N, 0);
	}
	/**
	 * Config GPIO toggle output
	 * @param N, Address
	 */
	public void setToggleOutput(int N) {
		byte up = (byte) (getGPIOOut() & N);
		byte down = (byte) ((N) & (~(getGPIOOut() & N)));
		configGPIO(0x0A, (byte) up, 0);
		configGPIO(0x0A, (byte) down, 1);
	}

	/************************ RX, TX pull - up resistor *********************************/
	public void setGPIOPullup (byte val) {
		GPIO_Pullup = val;
		writeRegister((byte) 0x0C, val);
	}

	/**
	 * @param N
	 * @param val
	 */
	public void setBitGPIOPullup (int N, int val) {
		byte u = (byte) N;
		if (val == 0)
			GPIO_Pullup = (byte) (GPIO_Pullup & (~u)); // disable pull-up
		else
			GPIO_Pullup = (byte) (GPIO_Pullup | u); // enable pull-up
		writeRegister((byte) 0x0C, GPIO_Pullup);
	}

	/**
	 * initialise UART with 115200 baud
	 */
	@Override
	public void initUART() {
		initUART(115200);
	}

	/**
	 * @param baudRate
	 */
	public void initUART(int baudRate) {
		try {
			setUARTBaudRate(baudRate);
			setUARTStopBits((byte) 0);
			setUARTParity((byte) 0);
			setUARTMode((byte) 6);

			int rate = 1843200 / UART_BaudRate;
			int i = 1 ;
			while (rate > 48) {
				rate= rate >> 1;
				i = i << 1;
			}
			writeRegisterWithException(
					new byte[][] {
							{ (byte)0x04,  (byte)(UART_StopBits | UART_Parity) },
							{ (byte)0x05, (byte) ((int)(i))},
							{ (byte)0x06, (byte) rate  },
							{ (byte)0x09,   (byte)(UART_Mode | GPIO_Mode) },
							new byte[]{}
					});
		} catch (Exception e) {

			
			e.getStackTrace();
		}
	}

	private int UART_BaudRate;
	private byte UART_StopBits;
	private byte UART_Parity;
	private byte UART_Mode;

	@Override
	public int getUARTBaudRate() {
		return UART_BaudRate;
	}

	@Override
	public void setUARTBaudRate(int baudRate) {
		UART_BaudRate =  baudRate;
	}

	@Override
	public byte getUARTStopBits() {
		return UART_StopBits;
	}

	@Override
	public void setUARTStopBits(byte stopBits) {
		UART_StopBits = stopBits;

	}

	@Override
	public byte getUARTParity() {
		return UART_Parity;
	}

	@Override
	public void setUARTParity(byte parityType)	 {
		UART_Parity = parityType;
	}

	@Override
	public byte getUARTMode()	 {
		return UART_Mode;
	}

	@Override
	public void setUARTMode(byte mode) {
		UART_Mode = mode;
	}

	/**
	 * overwrite function
	 */
	@Override
	public boolean isSendCompleted () {	
		return (mResponseFlags == 125 || isTagAlive () == false) ? false : true;
	}

	/**
	 * overwrite function
	 */
	protected void checkDataReceived(byte[] dataReceived) {
		super.checkDataReceived(dataReceived);

		mDataReceive = new byte[0];

		try {
			Preconditions.checkNotNull(dataReceived);
			if (dataReceived.length >= 2) {
				if (!isUplinkFIFOEmpty() && !isDownlinkFIFOOverflow()) {
					mDataReceive = new byte[dataReceived.length - 1];
					if (dataReceived.length - 1 != 0)
						System.arraycopy(dataReceived, 1, mDataReceive, 0,
								dataReceived.length - 1);
				}
				SICLog.i("SIC431x$checkDataReceive", "Flag : " + getShortFlag(dataReceived[0]));
			}

		} catch (NullPointerException e) {
		}
	}
	/**
	 * after command finish, the function return a data which have flags first byte
	 * 
	 * @return the data removed the first byte
	 */
	public byte[] getDataReceiveWithoutFlags() {
		return mDataReceive;
	}
	/**
	 * @return boolean
	 */
	public boolean isDownlinkFIFOOverflow() {
		return (mResponseFlags & (byte) 0x81) == (byte) 0x81;
	}
	/**
	 * @return boolean
	 */
	public boolean isUplinkFIFOEmpty() {
		return (mResponseFlags & (byte) 0x82) == (byte) 0x82;
	}
	/**
	 * @return boolean
	 */
	public boolean isUplinkFIFOOverflow() {
		return (mResponseFlags & (byte) 0x84)== (byte) 0x84;
	}
	/**
	 * @return boolean
	 */
	public boolean isInsufficientPowerToSourceLoad() {
		return (mResponseFlags & (byte) 0x88) == (byte) 0x88;
	}
	/**
	 * @return boolean
	 */
	public boolean isVoltageOnXVddDrop() {
		return (mResponseFlags & (byte) 0x90) == (byte) 0x90;
	}
	/**
	 * @return boolean
	 */
	public boolean isUARTFail() {
		return (mResponseFlags & (byte) 0xA0) == (byte) 0xA0;
	}

	/** check the SuperCap ready bit of the power status
	 * 
	 * @return
	 */
	public boolean isPowerSuperCapReady(){
		return (getPowerStatus() & (byte)0x10) == 0x10;
	}

	/** check the power status.
	 *  	 
	 * @return
	 */
	public boolean isPowerUARTReady(){
		return (getPowerStatus() & (byte)0x08) == 0x08;
	}

	/**
	 * @return
	 */
	public boolean isPowerXVDDReady(){
		return (getPowerStatus() & (byte)0x04) == 0x04;
	}
	/**
	 * @return
	 */
	public boolean isPowerReady(){
		return (getPowerStatus() & (byte)0x02) == 0x02;
	}
	/**
	 * @return
	 */
	public boolean isPowerLDOOn(){
		return (getPowerStatus() & (byte)0x01) == 0x01;
	}

	/************************************************************
	 * 
	 * 				NDEF	function
	 * 
	 *************************************************************/
	/**
	 * @return
	 */
	public boolean writeNDEFDemoApplication() {
		try {
			mNdef.removeRecords(0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				mNdef.addRecords(NdefRecord.createMime("sic:app/whac_a_mole", null));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				mNdef.addRecords(NdefRecord.createApplicationRecord(""));
			return mNdef.writeNDEF();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/** Clean EEPROM memory from address 0x04h - 0x33h ( NDEF AREA)
	 * 
	 * 
	 * Warning: input will erase all memory data and overwrite
	 */
	@Override
	public void cleanNDEF() {
		byte[] commands = { 0x04, 0x00, 0x00, 0x00, 0x00 };
		for (int i = 0x04; i <= 0x33; i++) {
			commands[0] = (byte) i;
			commandsTransceive(MFCLCommand.WRITE_EEPROM, commands);
		}
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[] {});
	}
	/**
	 * This is commands use to implement write data to OTP area.
	 */
	@Override
	public void writeOTP() {
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[] { });
		commandsTransceive(MFCLCommand.WRITE_EEPROM, new byte[] {});
	}
	/** add NDEF record
	 *	You can add multi record for NDEF message
	 * @param record
	 */
	@Override
	public void addRecords(NdefRecord record) {
		mNdef.addRecords(record);
	}
	/** delete NDEF record at index
	 * 
	 * @param index
	 */
	@Override
	public void removeRecords(int index) {
		mNdef.removeRecords(index);
	}
	/** write NDEF package tag
	 * 
	 */
	public boolean writeNDEFRecords()throws IOException, FormatException {
		return mNdef.writeNDEF();
	}
	/** check maximum size of NDEF package 
	 * 
	 */
	@Override
	public int getNDEFSize(){
		return mNdef.getMaxSize();
	}
	/** check the type tag.
	 *	
	 */
	@Override
	public String getNDEFFormat() {
		return mNdef.getType();
	}
	
	/**
	 * check NDEF tag is writable
	 * @return
	 */
	@Override
	public Boolean isNDEFWritable() {
		return mNdef.isWritable();
	}

	/*******************************************************************************************************
	 * 										REGISTER ADDRESS STRING
	 *******************************************************************************************************/
	/**
	 * @param address
	 * @return String details of REGISTER
	 */
	public static String getDetailofRegisterPage(int address){
		switch(address)
		{
		case 0x00: return "Register Address: UART Status";
		case 0x01: return "Register Address: Power Status";	
		case 0x03: return "Register Address: TRxRU Response time";
		case 0x04: return "Register Address: Byte Configuration";
		case 0x05: return "Register Address: UART Clock Divider 1";
		case 0x06: return "Register Address: UART Clock Divider 2";
		case 0x07: return "Register Address: OSC Tuning";
		case 0x08: return "Register Address: GPIO Direction";
		case 0x09: return "Register Address: GPIO Mode";
		case 0x0A: return "Register Address: GPIO Out";
		case 0x0B: return "Register Address: GPIO In";
		case 0x0C: return "Register Address: GPIO Pull-up";
		case 0x0D: return "Register Address: Peripheral Config";
		case 0x0E: return "Register Address: Peripheral Adjustment";
		default: return "Register is not found!!";							
		}
	}

}
