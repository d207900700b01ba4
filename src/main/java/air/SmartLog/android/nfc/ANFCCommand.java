/*
 * Downloads glucose records from an NFC tag chip by polling its status register, pulling a message
 * from the chip and sending framed replies back. The caller invokes Anfc_readData repeatedly. Each
 * call handles one message, dispatched on a two-letter code at offset 5: SN sets up the serial
 * number and sequence range and requests the first block, GL parses up to seven records and
 * requests the next block, and WT is answered with a fixed command. Download progress lives in
 * static fields that persist across calls until onClear resets them; callers read results through
 * getCount, getDownloadingCount and getANFCList. Outgoing frames share one layout: 0x02, two fixed
 * bytes, a length, two code letters, the payload, a checksum and 0x03.
 */
package air.SmartLog.android.nfc;

import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.util.Util;

import com.welsaza.library.nfc.tech.chip.sic431x.Command;
import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.library.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ANFCCommand {
	/**
	 * Big-endian sequence number of the next block to request; set from the SN message and
	 * advanced by 7 after each complete GL block.
	 */
	private static byte [] m_sq_low = {0,0};
	/**
	 * Big-endian highest sequence number, taken from bytes 21-22 of the SN message.
	 */
	private static byte [] m_sq_high = {0,0};	
	private static int m_nGlucoseCount = 0;
	private static ArrayList<GlucoseData> m_data_list = null;
	/**
	 * Records parsed so far in this session; also the offset from _iSequenceNo used to number each
	 * record.
	 */
	private static int _nCount = 0;
	private static int _iSequenceNo = 0;
	/**
	 * Last response from the chip, shared by every method and overwritten by each transceive.
	 */
	protected static byte[] receive;
	public static void onClear(){
		m_sq_low[0] = 0;
		m_sq_low[1] = 0;
		m_sq_high[0] = 0;
		m_sq_high[1] = 0;
		m_nGlucoseCount = 0;
		m_data_list = null;
		_nCount = 0;
		_iSequenceNo = 0;
	}
	public static int getCount(){
		return m_nGlucoseCount;
	}
	
	public static int getDownloadingCount(){
		return _nCount;
	}
	
	public static ArrayList<GlucoseData> getANFCList(){
		return m_data_list;
	}

	/**
	 * Reads the tag status register and, if a message is waiting, handles it
	 * (serial number, glucose records or time sync request).
	 * return		: status code of the read step.
	 */
	
	public static int Anfc_readData(SmartlogApp app, SIC431x mTagRemote) {

			// Return codes: 0 no message pending, 1 WT answered, 2 first block requested, 3 next
			// block requested, 4 no more data, -1 flag set, unknown message or exception, -2 WT
			// reply failed, -3 device not accepted or no serial, -4 read or request failed.
			try {
				ANFCCommand.receive = ReadReg("00", mTagRemote);
				if( ANFCCommand.receive == null ) {
					return -4;
				}
				Util.log("-- aNFC reg read: ", ANFCCommand.receive);
				boolean nfc_end = false;
				if(ANFCCommand.receive.length>1){
					// A clear bit 1 in the second status byte means a message is ready to fetch. A
					// set bit 0 clears the flags register and aborts with -1.
					if( (ANFCCommand.receive[1]&0x02) == 0 ){ 
						nfc_end = true;
					}
					if( (ANFCCommand.receive[1] & 0x01) == 1 ) {
						mTagRemote.clearFlagsRegister();
						return -1;
					}
				}
				
				Util.log("Anfc_readData()1 :"+nfc_end);
				if( nfc_end ) {
					// aNFC에서 FIFO 성당을 가저 오는 핵심
					ANFCCommand.receive = CMD_RXUR(mTagRemote);
					if( ANFCCommand.receive == null ) {
						return -4;
					}
					if( ANFCCommand.receive.length>=2 ){
						if( ANFCCommand.receive[0] == (byte)0xB0 || ANFCCommand.receive[0] == (byte)0xB8 ) {
							return -4;
						}
						String message = new String(ANFCCommand.receive);
						// A response shorter than 7 bytes throws here and ends in the catch,
						// giving -1.
						message = message.substring(5,7);
						
						if( message.equalsIgnoreCase("SN") ) {
							// SEQ
							String sn = new String( new String(ANFCCommand.receive).substring(8,20) );//Device Serial Number
							app.setProductType("gl");
								if( app.getDatabase().availDevice( sn, "gl", null ) ) {
									app.setSerial(sn);
									_iSequenceNo = app.getDatabase().getLastSequence(sn);
									Util.log("isSequence: " + _iSequenceNo);
									m_sq_high[0] = ANFCCommand.receive[21];
									m_sq_high[1] = ANFCCommand.receive[22];
									// A stored last sequence takes priority for the resume point;
									// only without one is the tag's own low sequence from bytes
									// 23-24 used. For example, a stored 261 gives low bytes 0x01,
									// 0x05.
									if(_iSequenceNo > 0){
										m_sq_low[0] =  (byte)((_iSequenceNo >> 8) & 0xff); 
										m_sq_low[1] = (byte)(_iSequenceNo & 0xff); //Lastest Glucose Data Sequence
									}else{
										m_sq_low[0] = ANFCCommand.receive[23];
										m_sq_low[1] = ANFCCommand.receive[24];
										_iSequenceNo = ((m_sq_low[0] & 0xFF) << 8) + (m_sq_low[1] & 0xFF);
									}
									
									Util.log("SEQUENCE=" + _iSequenceNo + ", low[0]=" + m_sq_low[0] + ", low[1]=" + m_sq_low[1] + ", Convert Value=" + (((m_sq_low[0] & 0xFF) << 8) + (m_sq_low[1] & 0xFF)));	
									
									int low = ((m_sq_low[0] & 0xFF) << 8) + (m_sq_low[1] & 0xFF);
									int high = ((m_sq_high[0] & 0xFF) << 8) + (m_sq_high[1] & 0xFF);
									
									Util.log("### high : " +high);
									// With low 10 and high 24, the formula gives 15 records. The
									// 1/1 case yields 1, the same as the formula. A low above
									// high+1 makes the count zero or negative, which is treated as
									// no data.
									if( high == 0 ) {
										m_nGlucoseCount = 0;
									} else if(low == 0x01 && high==0x01){
										m_nGlucoseCount = 1;
									} else {										
										m_nGlucoseCount = (high - low)+1;
									}
									Util.log("Anfc_readData()2 :"+ m_nGlucoseCount);
									if( m_nGlucoseCount > 0 ) {
										m_data_list = new ArrayList<GlucoseData>();
										if( Anfc_getNextData(mTagRemote) ) {
											return 2;
										} else {
											return -4;
										}
									} else {	
										// ended data 
										return 4;
									}
							} else {
								app.setSerial(null);
								return -3;
							}
						} else if( message.equalsIgnoreCase("GL") ) {
							// GLU
							if( m_nGlucoseCount <= _nCount ){
								// ended data
								return 4;
							}
							if( app.getSerial() == null ) {										
								return -3;
							} else {
								Calendar CurCal = Calendar.getInstance();
									
								// Each record is 8 bytes starting at offset 8*i-1 (7, 15, ... 55).
								// Its bytes +2..+7 pack 48 bits: 6-bit year from 2000, 4-bit
								// 1-based month, 5-bit day, 5-bit hour, 6-bit minute, 6-bit
								// second, a 6-bit value passed to checkANFCGlucoseData, and a
								// 10-bit glucose value.
								for( int i=1; i<8;++i ) {
									GlucoseData data = new GlucoseData();
									data._device_id = app.getSerial();
									data._seq_number = _iSequenceNo+_nCount+1;
									data._manual = "N";
									// an empty record marks the end of the data
									if( (ANFCCommand.receive[8*i-1] & 0xFF) == 0xFF) return 4;
									// OR-ing in 0x100 and dropping the first digit zero-pads each
									// byte to 8 bits; 0x05 becomes "100000101", then "00000101".
									String date_string = 
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+2]&0xFF)|0x100).substring(1) +	// 8 bits
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+3]&0xFF)|0x100).substring(1) + // 8 bits									
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+4]&0xFF)|0x100).substring(1) + // 8 bits
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+5]&0xFF)|0x100).substring(1) + // 8 bits
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+6]&0xFF)|0x100).substring(1) + // 8 bits
										Integer.toBinaryString((ANFCCommand.receive[8*i-1+7]&0xFF)|0x100).substring(1); // 8 bits
									int nYear = Integer.parseInt(date_string.substring(0,6 ),2) + 2000;
									// Calendar months are 0-based, so a 4-bit month of 0011 (3)
									// becomes 2.
									int nMonth = Integer.parseInt(date_string.substring(6,10),2) - 1;
									int nDay = Integer.parseInt(date_string.substring(10,15),2);
									int nHour= Integer.parseInt(date_string.substring(15,20),2);
									int nMinute = Integer.parseInt(date_string.substring(20,26),2);
									int nSecond = Integer.parseInt(date_string.substring(26,32),2);
									// CurCal is reused for every record and set does not touch
									// milliseconds, so they keep the instance's creation time; the
									// division by 1000 drops them.
									CurCal.set(nYear, nMonth, nDay, nHour, nMinute, nSecond);
									data._createdate = CurCal.getTimeInMillis()/1000;
									data._createdate_iso8601 = Util.getCloudDate(data._createdate);
									data._glucose_data = Integer.parseInt(date_string.substring(38,48),2);
									// sync Data
									app.checkANFCGlucoseData( data, Integer.parseInt(date_string.substring(32,38),2) );
									
									m_data_list.add(data);
									++_nCount;
								}
								// Only reached when all seven records were present, because an
								// empty record returns earlier. For example, 0x00FE + 7 = 0x0105
								// gives bytes 0x01, 0x05.
								int gl_cnt = getInt(m_sq_low,0);
								gl_cnt += 7;
								m_sq_low[0] = (byte)((gl_cnt >> 8) & 0xff);
								m_sq_low[1] = (byte)((gl_cnt ) & 0xff);
								if( m_nGlucoseCount > _nCount ) {
									if( Anfc_getNextData(mTagRemote) ) {
										return 3;
									} else {
										return -4;
									}
								} else {
									// ended data
									return 4;
								}
							}
						} else if( message.equalsIgnoreCase("WT") ) {
							// WT
							byte[] command = {(byte)0x02,0x69,0x53,0x04,0x53,0x4E,0x61,0x03} ;
							if( Anfc_sendCommand(command, mTagRemote) ) {										
								return 1;
							} else {
								return -2;
							}
						} else {
							// Any other message ending in "available" is treated like an
							// unaccepted device.
							if(  (new String( ANFCCommand.receive )).endsWith("available")  ) {									
								return -3;
							} else {						
								Util.log("Anfc_readData()3 :"+ m_nGlucoseCount);
								return -1;
							}
						}
					}
				}
				return 0;
			} catch(Exception e) {
			}			
			return -1;
	}
	
	public static boolean Anfc_doTimeSync(SIC431x mTagRemote){
		
		Calendar currentTime = new GregorianCalendar();
		// Format is defined as follows:
		// WT,now.Year,now.Month,now.Day,now.Hour,now.Minute,now.Second,checksum
		byte year = (byte) ((currentTime.get(Calendar.YEAR)-2000)&0xFF);
		// The month is sent 1-based and the year as an offset from 2000, mirroring the GL record
		// encoding.
		byte month = (byte) ((currentTime.get(Calendar.MONTH)+1)&0xFF);
		byte day = (byte) ((currentTime.get(Calendar.DAY_OF_MONTH))&0xFF);
		byte hour = (byte) ((currentTime.get(Calendar.HOUR_OF_DAY))&0xFF);
		byte minute = (byte) ((currentTime.get(Calendar.MINUTE))&0xFF);
		byte second = (byte) ((currentTime.get(Calendar.SECOND))&0xFF);
		// The checksum is the low byte of the sum of the two fixed bytes, the length 0x0A, 'W',
		// 'T' and the six time fields.
		byte checksum = (byte)((year+0x69+0x53+0x0A+'W'+'T'+month+day+hour+minute+second)&0xFF);
		byte[] command = {(byte)0x02,0x69,0x53,0x0A,0x57,0x54,
		                              year,
		                              month,
		                              day,
		                              hour,
		                              minute,
		                              second,
		                              checksum
		                              ,0x03} ;
		if( Anfc_sendCommand(command, mTagRemote) )			
			return true;
		return false;
	}
	
	private static boolean Anfc_getNextData(SIC431x mTagRemote) {
		// This uses the same checksum scheme, over length 0x06, 'G', 'L' and the two sequence
		// bytes. A negative signed byte such as 0xFF (-1) shifts the sum by exactly 256, which the
		// mask removes, so the result matches the unsigned sum.
		byte sq_l = (byte)((m_sq_low[0]+0x69+0x53+0x06+'G'+'L'+m_sq_low[1])&0xFF);
		byte[] command = {(byte)0x02,0x69,0x53,0x06,0x47,0x4C,							
							m_sq_low[0],
							m_sq_low[1],
							sq_l,
							0x03} ;
		if( Anfc_sendCommand(command, mTagRemote) )
			return true;
		return false;
	}
	
	/**
	 * Returns true only when a response arrives whose first byte is neither 0xB0 nor 0xB8; a null
	 * response or an exception gives false.
	 */
	private static boolean Anfc_sendCommand(byte[] command, SIC431x mTagRemote) {
		try {			
			ANFCCommand.receive = CMD_TXRU(command, mTagRemote);
			if(ANFCCommand.receive!=null){
				if(receive[0]!=(byte)0xb0 && ANFCCommand.receive[0]!=(byte)0xb8)
				return true;
			}			
		} catch (Exception e) {
			return false;
		}	
		return false;
	}
	
	public static int getInt(byte[] b, int offset) {
        // Reads two bytes big-endian: {0x01, 0x05} gives 261.
        return (b[offset + 1] & 0xFF) |
               (b[offset] & 0xFF) << 8;
    }
	
	public static byte[] CMD_TXRU(byte[] data, SIC431x mTagRemote){
		return mTagRemote.commandsTransceive(Command.TXRU, data);
	}
	
	public static byte[] CMD_RXUR(SIC431x mTagRemote){
		// Fetches the chip's pending message, passing the byte form of 0 as the argument.
		return mTagRemote.commandsTransceive(Command.RXUR, Tools.parseIntToByteArray(0));
	}
	
	public static byte[] ReadReg(String addr, SIC431x mTagRemote) {
		// The address is a hex string; Anfc_readData passes "00" to read the status register page.
		return mTagRemote.commandsTransceive(Command.READ_REGISTER_PAGE, Hex.hexStringToBytes(addr));
	}
}
