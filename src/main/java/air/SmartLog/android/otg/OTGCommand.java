/*
 * Downloads stored glucose records from a meter attached over a USB serial (FTDI D2xx) link, using
 * a state machine whose state lives entirely in static fields. initOTG creates the receive buffer
 * and driver manager. openDevice resets the per-download state and opens the first device, and
 * SetConfig sets up the port. Each request goes out through Otg_sendCommand, which records the new
 * state in m_device_state and empties m_byteReceive. The caller then feeds incoming bytes through
 * setReadData and calls makeFullData, which parses the reply once its length matches what the
 * current state expects and sends the next request. The echo reply selects protocol 1
 * (nibble-encoded bytes) or protocols 2 and 3 (framed packets with a CRC-16), and parsed records
 * collect in the list that getOTGCList returns.
 */
package air.SmartLog.android.otg;

import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Handler;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.ByteArrayBuffer;

/**
 * All members are static, so every caller shares one download session and one device handle.
 */
public class OTGCommand {

	//download 
	public static int DOWNLOAD_ECHO = 1;
	/**
	 * These codes are the values of m_device_state, and codes 1 to 6 also index COMMAND_1 and
	 * COMMAND_2. Otg_sendCommand writes a request only for codes 1 to 6.
	 */
	public static int DOWNLOAD_GETSN = 2;
	public static int DOWNLOAD_TIMESYNC = 3;
	public static int DOWNLOAD_GETCOUNT = 4;
	public static int DOWNLOAD_GETSAVEPOINT = 5;
	public static int DOWNLOAD_GETDATA = 6;
	public static int DOWNLOAD_COMPLETED = 7;
	/**
	 * Negative codes fall outside 1..6, so Otg_sendCommand stores them as the state but writes
	 * nothing.
	 */
	public static int DOWNLOAD_ERROR = -1;
	public static int DOWNLOAD_EXCEPTION = -2;

	/**
	 * makeFullData compares these lengths with the whole accumulated reply and acts only on an
	 * exact match. Until then, a partly received packet leaves the state unchanged and more bytes
	 * are awaited.
	 */
	static final int ECHO_SIZE = 3;
	static final int MAX_MEMORY = 1000;
	static final int REV1_TIMESYNC_SIZE_FAIL = 3;
	static final int REV1_TIMESYNC_SIZE_SUCC = 17;
	static final int REV1_COUNT_SIZE = 6;
	static final int REV1_FLAG1_SERIAL_SIZE = 24; // FLAG1
	static final int REV1_FLAG2_SERIAL_SIZE = 30; // FLAG2
	static final int REV1_GLUCOSE_SIZE = 24;
	static final int REV3_TIMESYNC_SIZE = 19;
	static final int REV3_ERROR_SIZE = 13;
	static final int REV3_COUNT_SIZE = 15;
	static final int REV3_SERIAL_SIZE = 27;
	static final int REV3_GLUCOSE_SIZE = 22;

	/**
	 * Indexed by download state code. Null slots are never written: TIMESYNC and GETDATA packets
	 * are built at run time, and index 0 has no state code.
	 */
	static final byte[][] COMMAND_1 = { 
			null, /* download start */
			{ (byte) 0x80 }, /* echo */
			{ (byte) 0x8b, 0x11, 0x20, 0x13, 0x24, 0x10, 0x2a }, /* send serial */
			null, /* send timesinc */
			{ (byte) 0x8b, 0x11, 0x20, 0x18, 0x26, 0x10, 0x22 }, /* get data count */
			{ (byte) 0x8b, 0x11, 0x20, 0x18, 0x28, 0x10, 0x22 }, /* get savepoint */
			null, /* get data */
	};

	/**
	 * Protocols 2 and 3 go from the count straight to GETDATA in readDataCount, and their GETDATA
	 * packet comes from OnRequestMaxNextData, so the table has no usable entries past index 4.
	 */
	static final byte[][] COMMAND_2 = { 
		null, /* download start */
		{(byte) 0x80}, /* echo */
		{0x02, 0x69, 0x53,0x50, 0x63, 0x07, 0x52, 0x53, 0x4E, 0x42, (byte) 0xB1, 0x4C, 0x03},		/* send serial */
		null, /* send timesinc */
		{0x02, 0x69, 0x53,0x50, 0x63, 0x07, 0x4E, 0x43, 0x4F, 0x54, (byte) 0xBB, 0x7F, 0x03},		/* get data count */
		null, /* get savepoint 사용 안함 */
		};

		/**
		 * Sent as the tenth byte of the record request in OnRequestMaxNextData. readInitData
		 * switches it for protocol 3, and initDownload restores it for each download.
		 */
		private static byte gluHeader = 0x45;

		public static final int READBUF_SIZE = 256;
		/**
		 * Scratch buffer for a single driver read. setReadData replaces it with a larger one when
		 * a read exceeds its length.
		 */
		static byte[] m_byteBuffer = new byte[READBUF_SIZE];

		/**
		 * Accumulates the bytes of the current reply. Otg_sendCommand clears it before each
		 * request, so its length counts only the reply to that request. It stays null until
		 * initOTG runs.
		 */
		static ByteArrayBuffer m_byteReceive = null;

		/**
		 * Upper bound on records to download. readSerialNum1 sets it from the serial format, and
		 * readDataCount clamps the reported count to it.
		 */
		static int maxMemory = 1000;
		/**
		 * 0 until a protocol-1 serial is parsed, then 1 or 2 depending on which serial layout the
		 * meter sent. It also selects the base address in OnRequestNextData.
		 */
		static int snFlag = 0;
		/**
		 * Records consumed so far, skipped ones included. It decides when the download ends and
		 * where the next request starts.
		 */
		static int nCount = 0;

		private static String snum = null;

		/**
		 * 0 until the echo reply is read, then 1, 2 or 3. Most branches in makeFullData and the
		 * request builders test it.
		 */
		private static int m_nProtocolFlag = 0;
		private static int m_nGlucoseCount = 0;
		private static int m_nMemory = 0;
		/**
		 * Start address of the next protocol-1 read, rebuilt from scratch by OnRequestNextData on
		 * each request.
		 */
		private static short m_data_address = 0;
		/**
		 * Records asked for in the last data request. makeFullData uses it to compute the expected
		 * reply length.
		 */
		private static int m_nReqMaxCnt = 1;

		private static int m_device_state = 0;

		/* B3 인젝 모듈용 */
		private static String[] model_code = { "CSP", "ISP", "GSP", "CNP", "NCP", "HDP", "ACP", "NTP", "ECP", "AQP",
				"ITP", "CNM", "APP", "CLP", "DAP", "MDP", "CMP", "CVP" };
		/**
		 * 26 letters. readSerialNum1 indexes it with code[3] % 26, which keeps the index in range.
		 */
		private static char[] program_ver = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
				'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

		/**
		 * Deadline in milliseconds. timeOut and setTimer set it, and callers read it through
		 * getTimer.
		 */
		private static long mEndTimeMillis = 0;
		private static int m_nSavePoint = 0;
		/**
		 * Set when a protocol 2/3 serial starts with C1 or E4, then passed to checkExtGlucoseData
		 * for each record.
		 */
		private static boolean m_bBrazilInjex = false;

		Handler mHandler =  new Handler();
		private static FT_Device ftDev;

		private static ArrayList<GlucoseData> m_data_list;

		private static D2xxManager ftD2xx;

		/**
		 * Requires initOTG to have run first, because m_byteReceive.clear() runs on a buffer that
		 * initOTG creates. The record list is cleared rather than replaced, so a list obtained
		 * earlier from getOTGCList is emptied as well.
		 */
		public static void initDownload()
		{				
			snFlag = 0;
			nCount = 0;
			snum = null;

			m_nProtocolFlag = 0;
			m_nGlucoseCount = 0;
			m_nMemory = 0;
			m_data_address = 0;
			m_nReqMaxCnt = 1;

			m_device_state = 0;

			snFlag = 0;
			maxMemory = 1000;

			if (m_data_list == null)
				m_data_list = new ArrayList<GlucoseData>();
			else
				m_data_list.clear();

			mEndTimeMillis = 0;
			
			m_byteReceive.clear();
			m_bBrazilInjex = false;
			m_nSavePoint = 0;
			gluHeader = 0x45;
		}

		/**
		 * Must run before openDevice. If the driver manager cannot be obtained, the error is only
		 * logged and ftD2xx keeps its previous value.
		 */
		public static void initOTG(Context c)
		{
			m_byteBuffer = new byte[READBUF_SIZE];

			m_byteReceive = new ByteArrayBuffer(READBUF_SIZE);
			try 
			{
				ftD2xx = D2xxManager.getInstance(c);
			} catch (D2xxManager.D2xxException e) 
			{
				Util.log("OTG ERROR : " + e.toString());
			}
		}

		/**
		 * Resets all download state before enumerating, then opens device index 0. It returns
		 * false when no device is listed or when the opened device does not report itself open.
		 */
		public static boolean openDevice(Context c)
		{
			Util.log("openDevice ");

			//We assume that we have only one, so we just open it by passing 0;
			int count = 0;
			ftDev = null;
			initDownload();

			count = ftD2xx.createDeviceInfoList(c);
			if (count <= 0) 
			{      
				return false; // failed
			}
			else
			{
				D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[count];
				ftD2xx.getDeviceInfoList(count, deviceList);
			}

			if(ftDev == null){
				ftDev = ftD2xx.openByIndex(c, 0);              	
			}
			else {
				synchronized(ftDev){
					ftDev = ftD2xx.openByIndex(c, 0);

				}
			}
			
			if(ftDev != null)
			{
				return ftDev.isOpen();
			}
			
			return false;			
		}

		/**
		 * Does nothing without an open device. It sets 9600 baud, 8 data bits, 1 stop bit, no
		 * parity and no flow control. Purging both buffers keeps stale bytes from joining the
		 * first reply, and restartInTask restarts the driver's receive task.
		 */
		public static void SetConfig() 
		{			
			if(ftDev == null)
				return;
			
			// configure our port   
			// reset to UART mode for 232 devices     		 
			ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);     
			ftDev.setBaudRate(9600); // set baudrate to 9600
		
			ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE); 
			ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);	
			ftDev.setLatencyTimer((byte)16);
			ftDev.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX) ); 
						
			ftDev.restartInTask();
		}

		/**
		 * Pushes the deadline 2000 ms ahead. For protocol 1, a missing time-sync reply is
		 * tolerated and the record count is requested next. In every other case the state becomes
		 * DOWNLOAD_EXCEPTION, which writes nothing.
		 */
		public static void timeOut()
		{
			mEndTimeMillis = System.currentTimeMillis() + 2000;

			if(m_device_state == DOWNLOAD_TIMESYNC && m_nProtocolFlag == 1)
			{		
				Otg_sendCommand(DOWNLOAD_GETCOUNT);
			}
			else
			{
				Otg_sendCommand(DOWNLOAD_EXCEPTION);
			}
		}

		/**
		 * Needs at least one received byte, because the first byte is read as the packet type. It
		 * returns the current state when the reply is not complete yet, so the caller keeps
		 * reading. For example, a protocol-1 GETDATA for 10 records waits for exactly 240 bytes.
		 */
		public static int makeFullData(SmartlogApp app)
		{
			int nExt_app = DOWNLOAD_EXCEPTION;

			int packet_size = m_byteReceive.length();  // 패킷 길이
			int ch = m_byteReceive.byteAt(0) & 0xff;    
			Util.log("-count: " + ch + " , -state: " + m_device_state + " , pcaket size: " + packet_size);

			
			// Default result: the state stays as it is unless a complete, matching reply is
			// handled below.
			nExt_app = m_device_state;

			if (packet_size == ECHO_SIZE && ch == 0x80 && m_device_state == DOWNLOAD_ECHO) 
			{
				return readInitData();  //리비젼 알아내기
			}
			else if(ch == 0x8b && m_nProtocolFlag == 1) //일렉센서 ack
			{
				if(m_device_state == DOWNLOAD_GETSN)
				{
					// Both protocol-1 serial layouts have these lengths. While snFlag is still 0,
					// the packet is parsed as the serial. Once a serial is known, a same-sized
					// packet in this state is parsed as record data.
					if (packet_size == REV1_FLAG1_SERIAL_SIZE || packet_size == REV1_FLAG2_SERIAL_SIZE) //시리얼 flag 1 flag 2 반환
					{
						if (snFlag == 0)
						{
							//읽기
							nExt_app = readSerialNum1(app);  
						}
						else
						{
							nExt_app = readTimeGlucoseData(app);
						}
					}
				}
				else if(m_device_state == DOWNLOAD_GETCOUNT)
				{
					if (packet_size == REV1_COUNT_SIZE) 
					{
						nExt_app = readDataCount();
					}
				}
				else if(m_device_state == DOWNLOAD_GETSAVEPOINT)
				{
					if (packet_size == REV1_COUNT_SIZE) 
					{
						nExt_app = readSavePoint();
					}
				}
				else if(m_device_state == DOWNLOAD_GETDATA)
				{
					// Each protocol-1 record takes 24 bytes, so the expected length grows with the
					// number of records requested.
					if (packet_size == REV1_GLUCOSE_SIZE*m_nReqMaxCnt) 
					{
						nExt_app = readTimeGlucoseData(app);
					}		
				}						
			}
			else if(ch == 0xb0 && m_nProtocolFlag == 1 && m_device_state == DOWNLOAD_TIMESYNC) 
			{
				if (packet_size == REV1_TIMESYNC_SIZE_FAIL)
				{
					ch = m_byteReceive.byteAt(2) & 0xff;

					if(ch == 0x22) 
					{
						nExt_app = Otg_sendCommand(DOWNLOAD_GETCOUNT);
					}
				}								
				else if (packet_size == REV1_TIMESYNC_SIZE_SUCC)
				{
					nExt_app = Otg_sendCommand(DOWNLOAD_GETCOUNT);						
				}
			}
			else if(ch == 0x02 && m_nProtocolFlag >= 2)	//B3
			{

				Util.log("m_nProtocolFlag" + m_nProtocolFlag +"\r"+packet_size );
				// For protocols 2 and 3, any 13-byte reply is first checked for an error tag. A
				// 13-byte reply without one falls through to the state checks below.
				if(packet_size == REV3_ERROR_SIZE && checkError() == false)
				{
					Util.log("error");
					nExt_app = DOWNLOAD_EXCEPTION;
				}
				else if(m_device_state == DOWNLOAD_GETSN)																																												
				{
					if (packet_size == REV3_SERIAL_SIZE)
						nExt_app = readSerialNum2(app);						
				}
				else if(m_device_state == DOWNLOAD_TIMESYNC)
				{
					if (packet_size == REV3_TIMESYNC_SIZE)
					{
						// Bytes 6 to 9 of the reply must read WTIM, case-insensitively, before the
						// count is requested.
						if(new String(m_byteReceive.buffer()).substring(6, 10).equalsIgnoreCase("WTIM") == true)
							nExt_app = Otg_sendCommand(DOWNLOAD_GETCOUNT);
					}
				}
				else if(m_device_state == DOWNLOAD_GETCOUNT)
				{
					if (packet_size == REV3_COUNT_SIZE) 
					{
						nExt_app = readDataCount();
					}
				}
				else if(m_device_state == DOWNLOAD_GETDATA)
				{
					// A one-record reply is 22 bytes, and each further record adds 9. For example,
					// 27 records give 22 + 26 × 9 = 256 bytes, which is READBUF_SIZE.
					if ( packet_size == (REV3_GLUCOSE_SIZE + (m_nReqMaxCnt-1) * 9))
					{
						nExt_app = readTimeGlucoseDataExt(app);
					}		
				}						
			}
			
			return nExt_app;
		}
		
		/**
		 * Returns false only when bytes 6 to 9 hold one of the four tags below. Any other text
		 * counts as no error. The tag is read from the whole backing array, not just the received
		 * length.
		 */
		public static boolean checkError()
		{
			boolean result = true;
			int errorCode = 0;
			String a = new String(m_byteReceive.buffer()).substring(6, 10);

			if(a.equalsIgnoreCase("TOUT") == true)
			{
				Util.log("--crc TOUT error");
				errorCode= 1;		
			}	
			else if(a.equalsIgnoreCase("HEAD") == true)
			{
				Util.log("--crc HEAD error");
				errorCode= 2;
			}
			else if(a.equalsIgnoreCase("SIZE") == true)
			{
				Util.log("--crc SIZE error");
				errorCode= 3;		
			}
			else if(a.equalsIgnoreCase("ECRC") == true)
			{
				Util.log("--crc ECRC error");
				errorCode= 4;
			}
			
			if(errorCode > 0)
				result = false;
			
			return result;
		}

		/**
		 * Exceptions from close are ignored. Nulling ftDev makes later writes no-ops and disables
		 * openDevice's synchronized branch.
		 */
		public static void closeDevice()
		{
			Util.log("otg close");

			try {
				if(ftDev != null)
				{
					if(ftDev.isOpen())
					{
						ftDev.close();		
					}
					ftDev = null;						
				}		

			} catch (Exception e) { }
		}

		/**
		 * Bytes 1 and 2 of the echo reply pick the protocol. If no pair matches, the flag stays 0:
		 * the serial request is then sent from COMMAND_2, and no branch of makeFullData accepts a
		 * reply.
		 */
		public static int readInitData() 
		{
			Util.log("readInitData");

			// 1Air.DK : 16, 20		
			if (m_byteReceive.byteAt(1) == 0x10 && m_byteReceive.byteAt(2) == 0x20) 
			{
				m_nProtocolFlag = 1;
			} // 1Air.DK : 1e, 2e
			else if (m_byteReceive.byteAt(1) == 0x1e && m_byteReceive.byteAt(2) == 0x2e) 
			{
				m_nProtocolFlag = 2;
			} // 1Air.DK : 1f, 2f
			else if(m_byteReceive.byteAt(1) == 0x1f && m_byteReceive.byteAt(2) == 0x2f)
			{
				m_nProtocolFlag = 3;
				gluHeader = 0x43;
			}
			Util.log("Revision: " + m_nProtocolFlag);
			
			m_nGlucoseCount = 0;
			return Otg_sendCommand(DOWNLOAD_GETSN);
		}

		/**
		 * Protocol-1 replies carry each byte as two bytes at fixed offsets. The low 4 bits of the
		 * first give the high nibble and the low 4 bits of the second give the low nibble, so 0x13
		 * followed by 0x25 decodes to 0x35. Bytes 22 and 23 form a flag that selects between two
		 * serial layouts.
		 */
		public static int readSerialNum1(SmartlogApp app) 
		{
			int i = 0;
			int flag = 0;

			Util.log("readSerialNum1");

			flag = ((m_byteReceive.byteAt(22) & 0x0f) << 4) + (m_byteReceive.byteAt(23) & 0x0f);
			if (flag == 0) 
			{
				snFlag = 1;

				int[] code = { 0, 0, 0, 0 };
				for (i = 0; i < 4; i++) {
					// Each code[i] is a 16-bit word whose low byte is the pair at 6i+1/6i+2 and
					// whose high byte is the pair at 6i+4/6i+5. A low byte of 0x34 and a high byte
					// of 0x12 give 0x1234.
					code[i] = ((m_byteReceive.byteAt((i * 6) + 1) & 0x0f) * 16 + (m_byteReceive.byteAt((i * 6) + 2) & 0x0f) + ((m_byteReceive.byteAt((i * 6) + 4) & 0x0f) * 16 + (m_byteReceive.byteAt((i * 6) + 5) & 0x0f)) * 256);
				}

				// Model numbers above 18 build the serial from three character pairs and a
				// two-digit number instead of model_code. Model 17 prints code[1] in hex.
				if (code[2] > 18) /* B3 imeject 처리 */
				{
					snum = String.format("%c%c%c%02d%s%05d", 
							((m_byteReceive.byteAt(13) & 0x0f) << 4) + (m_byteReceive.byteAt(14) & 0x0f),
							((m_byteReceive.byteAt(16) & 0x0f) << 4) + (m_byteReceive.byteAt(17) & 0x0f),
							((m_byteReceive.byteAt(10) & 0x0f) << 4) + (m_byteReceive.byteAt(11) & 0x0f), 
							((m_byteReceive.byteAt(7) & 0x0f) << 4) + (m_byteReceive.byteAt(8) & 0x0f),
							program_ver[code[3] % 26], 
							code[0]);
				} 
				else if (code[2] == 17) 
				{
					snum = String.format("%s%02x%s%05d", 
							model_code[code[2]], 
							code[1], 
							program_ver[code[3] % 26], 
							code[0]);
				} 
				else 
				{
					// Only models 0 to 16 and 18 reach this point. Model 18 is outside the
					// 18-entry table, so it ends the download with an error.
					if (code[2] >= model_code.length)
					{
						app.setSerial(null);
						return DOWNLOAD_ERROR;
					}
					snum = String.format("%s%02d%s%05d", 
							model_code[code[2]], 
							code[1], 
							program_ver[code[3] % 26], 
							code[0]);
				}

				// Capacity is 250 records, or 500 for model indexes 12, 13, 16 and 17.
				maxMemory = 250;
				if (code[2] == 12 || code[2] == 13 || code[2] == 16 || code[2] == 17) // APP, CLP, CMP, CVP
				{
					maxMemory = 500;
				}
			}
			else
			{
				// In the second layout, each memory unit holds 250 records, so m_nMemory = 4 gives
				// maxMemory = 1000.
				snFlag = 2;
				m_nMemory = ((m_byteReceive.byteAt(10) & 0x0f) << 4) + (m_byteReceive.byteAt(11) & 0x0f);
				maxMemory = 250 *m_nMemory;
				snum = String.format("%c%c%c%03d%c%05d", 
						((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f),
								((m_byteReceive.byteAt(4) & 0x0f) << 4) + (m_byteReceive.byteAt(5) & 0x0f),
								((m_byteReceive.byteAt(7) & 0x0f) << 4) + (m_byteReceive.byteAt(8) & 0x0f),
								((m_byteReceive.byteAt(13) & 0x0f) << 4) + (m_byteReceive.byteAt(14) & 0x0f) + ((m_byteReceive.byteAt(16) & 0x0f) << 12) + ((m_byteReceive.byteAt(17) & 0x0f) << 8),
								((m_byteReceive.byteAt(19) & 0x0f) << 4) + (m_byteReceive.byteAt(20) & 0x0f),
								((m_byteReceive.byteAt(25) & 0x0f) << 4) + (m_byteReceive.byteAt(26) & 0x0f) + ((m_byteReceive.byteAt(28) & 0x0f) << 12) + ((m_byteReceive.byteAt(29) & 0x0f) << 8)
							);		
			
			}
			app.setProductType("gl");
			// The database decides whether this serial may be downloaded. If it refuses, the
			// serial is cleared and no further command is sent.
			if( app.getDatabase().availDevice(snum, "gl", null) == true)
			{
				app.setSerial(snum);

				m_data_address = 0x1000;
				// CVP meters skip the time sync and go straight to record requests. The 0x1000
				// address set above is replaced in OnRequestNextData before use.
				if (snum.startsWith("CVP")) 
				{
					Otg_sendCommand(DOWNLOAD_GETDATA);
					return DOWNLOAD_GETDATA;
				}
				else 
				{
					Otg_sendCommand(DOWNLOAD_TIMESYNC);
					return DOWNLOAD_TIMESYNC;
				}
			}
			else
			{
				app.setSerial(null);
				return DOWNLOAD_ERROR;
			}
		}

		/**
		 * The serial is the 12 ASCII characters at offsets 11 to 22 of the reply.
		 */
		public static int readSerialNum2(SmartlogApp app)
		{
			Util.log("readSerialNum2");
			snum = new String(m_byteReceive.buffer()).substring(11, 23);
			app.setProductType("gl");
			if( app.getDatabase().availDevice(snum, "gl", null) == true)
			{
				app.setSerial(snum);				
				Otg_sendCommand(DOWNLOAD_TIMESYNC);
				if(snum.startsWith("C1") || snum.startsWith("E4"))
					m_bBrazilInjex = true;

				return DOWNLOAD_TIMESYNC;
			}
			else
			{
				app.setSerial(null);
				return DOWNLOAD_ERROR;
			}
		}

		public static int readDataCount()
		{	
			Util.log("readDataCount");

			// Protocol 1 uses the same nibble-pair encoding, with the low byte first. Protocols 2
			// and 3 send the count high byte first at offsets 10 and 11.
			if (m_nProtocolFlag == 1) 
				m_nGlucoseCount = (((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f) + ((m_byteReceive.byteAt(4) & 0x0f) << 12) + ((m_byteReceive.byteAt(5) & 0x0f) << 8));
			else if(m_nProtocolFlag == 2 || m_nProtocolFlag == 3) 
				m_nGlucoseCount = (m_byteReceive.byteAt(10) <<8) + ((int)m_byteReceive.byteAt(11) & 0xFF);
			
			Util.log("readDataCount" + m_nGlucoseCount);
			if(m_nGlucoseCount > maxMemory)
				m_nGlucoseCount = maxMemory;

			// A count of zero ends the download without sending another request.
			if (m_nGlucoseCount > 0)
			{
				if(m_nProtocolFlag == 1)
				{	
					return Otg_sendCommand(DOWNLOAD_GETSAVEPOINT);  //갯수 파악 후 마지막 위하는 부분 받는 다. 
				}
				else
				{
					return Otg_sendCommand(DOWNLOAD_GETDATA);
				}				
			}
			else
			{
				return DOWNLOAD_COMPLETED;
			}
		}
		
		//일랙센서만 날라옴 맥스 데이타 가져오기 전 읽기
		public static int readSavePoint()
		{	
			Util.log("readSavePoint");		

			m_nSavePoint = (((m_byteReceive.byteAt(1) & 0x0f) << 4) + (m_byteReceive.byteAt(2) & 0x0f) + ((m_byteReceive.byteAt(4) & 0x0f) << 12) + ((m_byteReceive.byteAt(5) & 0x0f) << 8));

			return Otg_sendCommand(DOWNLOAD_GETDATA);
		}

		/**
		 * CVP meters have no count and stop when the reply's first record slot holds 0x1f 0x2f.
		 * All other meters stop once nCount reaches m_nGlucoseCount.
		 */
		public static int readTimeGlucoseData(SmartlogApp app)
		{
			int i = 0;
			Util.log("readTimeGlucoseData");

			if(snum.startsWith("CVP"))
			{
				if(m_byteReceive.byteAt(1) == 0x1f && m_byteReceive.byteAt(2) == 0x2f)
					return DOWNLOAD_COMPLETED;
			}
			else
			{
				if (m_nGlucoseCount <= nCount || m_byteReceive == null) 
				{
					return DOWNLOAD_COMPLETED;
				}
			}

			if(app.getSerial() == null)
				return DOWNLOAD_ERROR;

			Calendar cal = Calendar.getInstance();
			
			for(i=0; i<m_nReqMaxCnt; i++)
			{
				// A slot beginning with 0x1f 0x2f holds no record. It still advances nCount, so
				// the next request starts past it.
				if((m_byteReceive.byteAt(1 + 24*i) == 0x1f) && (m_byteReceive.byteAt(2 + 24*i) == 0x2f))	
					nCount++;
				else
				{
					GlucoseData insulinData = new GlucoseData();
					insulinData._device_id = app.getSerial();
					insulinData._seq_number = 0;			

					// 년 월 일 / 시 분 초 (날짜 / 시간)
					char year = (char) (((m_byteReceive.byteAt(1 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(2 + 24*i) & 0x0f));
					char month = (char) (((m_byteReceive.byteAt(4 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(5 + 24*i) & 0x0f));
					char day = (char) (((m_byteReceive.byteAt(7 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(8 + 24*i) & 0x0f));
					char hour = (char) (((m_byteReceive.byteAt(10 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(11 + 24*i) & 0x0f));
					char minute = (char) (((m_byteReceive.byteAt(13 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(14 + 24*i) & 0x0f));
					char second = (char) (((m_byteReceive.byteAt(16 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(17 + 24*i) & 0x0f));
					
					// records with an invalid date/time are skipped
					if ((month <= 12) && (day <= 31) && (hour <= 24) && (minute <= 59) && (second <= 59))
					{

						// The calendar keeps the current millisecond field, but dividing by 1000
						// drops it. The date is read in the device's default time zone.
						cal.set(2000 + year, month - 1, day, hour, minute, second);

						insulinData._createdate = cal.getTimeInMillis() / 1000;
						insulinData._createdate_iso8601 = Util.getCloudDate(insulinData._createdate);
						// 16-bit value with the low byte from pairs 19/20 and the high byte from
						// pairs 22/23. For example, a low byte of 0x78 and a high byte of 0x00
						// give 120.
						insulinData._glucose_data = ((((m_byteReceive.byteAt(19 + 24*i) & 0x0f) << 4) + (m_byteReceive.byteAt(20 + 24*i) & 0x0f)) + ((m_byteReceive.byteAt(22 + 24*i) & 0x0f) << 12) + ((m_byteReceive.byteAt(23 + 24*i) & 0x0f) << 8));
						insulinData._manual= "N";
						app.checkExtGlucoseData(insulinData, false);
							
						m_data_list.add(insulinData);
					}						
					nCount++;
				}

			}

			// CVP meters keep requesting until the end marker arrives, whatever nCount says.
			if(m_nGlucoseCount <= nCount && snum.startsWith("CVP") == false)
				return DOWNLOAD_COMPLETED;			
			else
				return Otg_sendCommand(DOWNLOAD_GETDATA);
		}

		/**
		 * Protocol 2/3 records are read as raw bytes, with the year, month, day, hour, minute and
		 * second in order, followed by one extra byte and a big-endian value. The first record
		 * starts at offset 10, and each later record starts 9 bytes further on.
		 */
		public static int readTimeGlucoseDataExt(SmartlogApp app)
		{
			if(app.getSerial() == null)
				return DOWNLOAD_ERROR;

			if (m_nGlucoseCount <= nCount) 
			{
				return DOWNLOAD_COMPLETED;
			}
			
			int i = 0;

			if(m_nGlucoseCount > 0)
			{
				Calendar cal = Calendar.getInstance();

				for(i=1;i<=m_nReqMaxCnt; i++)
				{
					GlucoseData insulinData = new GlucoseData();
					insulinData._device_id = app.getSerial();
					insulinData._seq_number = 0;	

					int index = (9 * i) + 1; // idx 10, 19, 28, ...
					char year = (char) m_byteReceive.byteAt(index);
					char month = (char) m_byteReceive.byteAt(index + 1);
					char day = (char) m_byteReceive.byteAt(index + 2);
					char hour = (char) m_byteReceive.byteAt(index + 3);
					char minute = (char) m_byteReceive.byteAt(index + 4);
					char second = (char) m_byteReceive.byteAt(index + 5);

					// records with an invalid date/time are skipped
					if ((month <= 12) && (day <= 31) && (hour <= 24) && (minute <= 59) && (second <= 59))
					{                           
						cal.set(2000 + year, month - 1, day, hour, minute, second);
						insulinData._createdate = cal.getTimeInMillis() / 1000;
						insulinData._createdate_iso8601 = Util.getCloudDate(insulinData._createdate);
						
						insulinData._glucose_data = ((m_byteReceive.byteAt(index + 7) & 0xff) << 8) + (m_byteReceive.byteAt(index + 8) & 0xff);
						insulinData._manual= "N";
						
						
						// The byte after the seconds is passed through uninterpreted, together
						// with the serial-prefix flag.
						app.checkExtGlucoseData(insulinData, m_byteReceive.byteAt(index + 6) & 0xff, m_bBrazilInjex);
						m_data_list.add(insulinData);	
					}
					nCount++;
				}
				
				if(m_nGlucoseCount <= nCount)
					return DOWNLOAD_COMPLETED;	
				else
					return Otg_sendCommand(DOWNLOAD_GETDATA);		
			}

			// Reached only when the count is zero. It sends nothing and leaves the caller in the
			// GETDATA state.
			return DOWNLOAD_GETDATA;
		}

		/**
		 * Sends the device clock as the phone's local date and time. The year is stored as an
		 * offset from 2000.
		 */
		public static int Otg_doTimeSync() 
		{
			int i = 0;
			Util.log("onTimeSync");
			Calendar calendar = Calendar.getInstance();

			byte year = (byte)(((calendar.get(Calendar.YEAR) - 2000) & 0xff));
			byte mon = (byte)(((calendar.get(Calendar.MONTH) + 1) & 0xff));
			byte day = (byte)(((calendar.get(Calendar.DAY_OF_MONTH)) & 0xff));
			byte hour = (byte)(((calendar.get(Calendar.HOUR_OF_DAY)) & 0xff));
			byte min = (byte)((calendar.get(Calendar.MINUTE)) & 0xff);
			byte sec = (byte)((calendar.get(Calendar.SECOND)) & 0xff);
			
			int nCheckSum = 0;
			int nReadBit = 0;
			int nCalcBit = 1;

			if(m_nProtocolFlag == 1)
			{
				byte[] packet = new byte[15];
				byte[] packetBuffer = new byte[15];

				// Each value is split into nibbles, then 0x10 is added to the high nibble and 0x20
				// to the low one. Month 12 (0x0C) becomes 0x10, 0x2C. The checksum byte is encoded
				// the same way.
				packet[0] = (byte)0xB0; //프로토콜 byte 헤더
				packet[1] = (byte)(year >> 4);
				packet[2] = (byte)(0x0F & year);
				packet[3] = (byte)(mon >> 4);
				packet[4] = (byte)(0x0F & mon);
				packet[5] = (byte)(day >> 4);
				packet[6] = (byte)(0x0F & day);
				packet[7] = (byte)(hour >> 4);
				packet[8] = (byte)(0x0F & hour);
				packet[9] = (byte)(min >> 4);
				packet[10] = (byte)(0x0F & min);
				packet[11] = (byte)(sec >> 4);
				packet[12] = (byte)(0x0F & sec);

				// Check Sum  -> 
				// 연도 * 월 * 일 * 시간 * 분 * 초 를 XOR로 체크 섬을 만듦.
				byte checkSum = (byte)(year ^ mon ^ day ^ hour ^ min ^ sec);
				packet[13] = (byte)(checkSum >> 4);
				packet[14] = (byte)(0x0F & checkSum);

				// 상위 니블 + 0x10, 하위 니블 + 0x20
				packetBuffer[0] = (byte)(packet[0]);
				packetBuffer[1] = (byte)(0x10 + packet[1]); //Year
				packetBuffer[2] = (byte)(0x20 + packet[2]);
				packetBuffer[3] = (byte)(0x10 + packet[3]); //Month 
				packetBuffer[4] = (byte)(0x20 + packet[4]);
				packetBuffer[5] = (byte)(0x10 + packet[5]); //Day
				packetBuffer[6] = (byte)(0x20 + packet[6]);
				packetBuffer[7] = (byte)(0x10 + packet[7]); //Hour
				packetBuffer[8] = (byte)(0x20 + packet[8]);
				packetBuffer[9] = (byte)(0x10 + packet[9]); //Min
				packetBuffer[10] = (byte)(0x20 + packet[10]);
				packetBuffer[11] = (byte)(0x10 + packet[11]); //Sec
				packetBuffer[12] = (byte)(0x20 + packet[12]);

				packetBuffer[13] = (byte)(0x10 + packet[13]); //Check Sum
				packetBuffer[14] = (byte)(0x20 + packet[14]); 

				onFTDIWirte(packetBuffer);
			}
			else if(m_nProtocolFlag >= 2)
			{
		
				//	             STX		  i     S     P     c     SIZE  W     T     I     M     year  mon   day  hour  min   sec   CRC  CRC   ETX  
				byte command[] = {0x02,  0x69, 0x53, 0x50, 0x63, 0x0D, 0x57, 0x54, 0x49, 0x4D, year, mon, day, hour, min, sec, 0x00, 0x00, 0x03};
				// The CRC is computed over the frame without its two CRC bytes but with the
				// trailing 0x03. It is then stored high byte first just before the 0x03 in
				// command.
				byte[] packetBuffer = {0x02,  0x69, 0x53, 0x50, 0x63, 0x0D, 0x57, 0x54, 0x49, 0x4D, year, mon, day, hour, min, sec, 0x03};

				nCheckSum = 0xFFFF;

				// CRC-16 (poly 0x1021, init 0xFFFF)
				for( i = 0; i < 17; i++)
				{
					for(int j = 0; j < 8; j++)
					{
						nReadBit = (packetBuffer[i] >> (7 - j)) & 0x01;
						nCalcBit = (nCheckSum >> 15) & 0x01;
						nCheckSum = nCheckSum << 1;
						if(nCalcBit != nReadBit)
						{
							nCheckSum = nCheckSum ^ 0x1021;
						}
					}
				}		

				// The loop shifts without masking, so higher bits pile up. Only bit 15 is tested
				// inside the loop, and this mask keeps the 16-bit result.
				nCheckSum = nCheckSum & 0xFFFF;
				command[17] = (byte)(nCheckSum >> 8);
				command[18] = (byte)(nCheckSum & 0xFF);

				packetBuffer = command;
				onFTDIWirte(packetBuffer);
			}

			return DOWNLOAD_TIMESYNC;
		}

		/**
		 * Builds the protocol 2/3 record request. The start index is nCount + 1, sent high byte
		 * first. The count is the number of remaining records, capped at 27, and protocol 3 always
		 * asks for one. With 40 records and nCount 27, it asks for 13 records starting at index
		 * 28.
		 */
		public static void OnRequestMaxNextData()
		{
			int i = 0;
			int nCheckSum = 0;
			int nReadBit = 0;
			int nCalcBit = 1;

			if(m_nGlucoseCount <= 0)
				return;

			int maxCount = m_nGlucoseCount - nCount;
			
			// 27 records make a 256-byte reply, the size of READBUF_SIZE.
			if(m_nProtocolFlag == 3) m_nReqMaxCnt = 1;
			else if(maxCount >= 27) m_nReqMaxCnt = 27;
			else m_nReqMaxCnt = maxCount;

			Util.log("m_nReqMaxCnt : " +  m_nReqMaxCnt + gluHeader );
			int curCount = nCount;
			curCount++;
			int up = 0xFF00 & curCount;
			int low = 0xFF & curCount;

			up = up >> 8;
			byte[] command  = { 0x02, 0x69, 0x53,0x50, 0x63, 0x0A, 0x47, 0x4C, 0x55, gluHeader, (byte)up, (byte)low, (byte)m_nReqMaxCnt, 0x00, 0x00, 0x03};
			byte[] packetBuffer = { 0x02, 0x69, 0x53,0x50, 0x63, 0x0A, 0x47, 0x4C, 0x55, gluHeader, (byte)up, (byte)low, (byte)m_nReqMaxCnt, 0x03};

			nCheckSum = 0xFFFF;
			
			// CRC-16 (poly 0x1021, init 0xFFFF)
			for( i = 0; i < 14; i++)
			{
				for(int j = 0; j < 8; j++)
				{
					nReadBit = (packetBuffer[i] >> (7 - j)) & 0x01;
					nCalcBit = (nCheckSum >> 15) & 0x01;
					nCheckSum = nCheckSum << 1;
					if(nCalcBit != nReadBit)
					{
						nCheckSum = nCheckSum ^ 0x1021;
					}
				}
			}		

			nCheckSum = nCheckSum & 0xFFFF;
			command[14] = (byte)(nCheckSum >> 8);
			command[15] = (byte)(nCheckSum & 0xFF);

			packetBuffer = command;
			onFTDIWirte(packetBuffer);
		}

		/**
		 * Builds the protocol-1 read. The base address is chosen by serial layout and model, then
		 * advanced 8 bytes per record already consumed. For an ISP serial with nCount 10, the read
		 * starts at 0xC200 + 80 = 0xC250.
		 */
		public static void OnRequestNextData()
		{
			int nRequest = 0;
			int count = 0;

			if(!snum.startsWith("CVP") && m_nGlucoseCount <= 0)
				return;

			if(snFlag == 1) /* 일렉센서 */
			{
				if (snum.startsWith(model_code[0]) || snum.startsWith(model_code[1])) {
					m_data_address = (short) 0xC200;
				} else  if (snum.startsWith(model_code[2])) {
					m_data_address = (short) 0xD200;
				} else {
					m_data_address = (short) 0xE200;
				}
			}
			else
			{
				if(m_nMemory == 4)
					m_data_address = (short) (0xCC00);
				else if (snum.startsWith("B3A"))
					m_data_address = (short) (0xC200); //C200
				else
					m_data_address = (short) (0xE200);
			}
			
			count = nCount ;

			// 기록 하나당 8바이트
			m_data_address += count * 8;
			
			if(snum.startsWith("CVP"))
				m_nReqMaxCnt = 1;
			else if (m_nGlucoseCount == maxMemory){

				if(m_nSavePoint > 0 && maxMemory > m_nSavePoint){
					nRequest = maxMemory - m_nSavePoint;

					if(nRequest > count )  nRequest = nRequest - count;
					else nRequest = m_nGlucoseCount - count;

					m_nReqMaxCnt = nRequest < 10 ? nRequest :  10;
				} else {

					nRequest = m_nGlucoseCount - count;
					m_nReqMaxCnt = nRequest < 10 ? nRequest : 10;
				}

			}else{
				nRequest = m_nGlucoseCount - count;
					
				m_nReqMaxCnt = nRequest < 10 ? nRequest : 10;
			}

			// Bytes 5 and 6 give the length to read in bytes, eight per record, in nibble
			// encoding. 10 records give 80 = 0x50, sent as 0x15, 0x20.
			byte[] command  = {(byte)0x8b, (byte)0x1C, (byte)0x2C, (byte)0x10, (byte)0x20, (byte)(0x10 + ((m_nReqMaxCnt * 8)  >> 4)), (byte)(0x20 + (0x000F & m_nReqMaxCnt * 8 )) }; 
			byte[] packetBuffer = new byte[command.length];

			// 읽어올 시작 주소
			command[1] = (byte)(0x10 + ((0xF000 & m_data_address ) >> 12));
			command[2] = (byte)(0x20 + ((0x0F00 & m_data_address ) >> 8));
			command[3] = (byte)(0x10 + ((0x00F0 & m_data_address ) >> 4));
			command[4] = (byte)(0x20 + ((0x000F & m_data_address ) ));

			packetBuffer = command.clone();

			onFTDIWirte(packetBuffer);		
		}

		private static int Otg_getNextData()  //가져오는 주소값 만들기
		{
			if(m_nProtocolFlag == 1)
				OnRequestNextData();
			else
				OnRequestMaxNextData();
					
			return DOWNLOAD_GETDATA;
		}


		/**
		 * Setting the state and clearing the buffer before writing means the reply is matched
		 * against the new state from its first byte. Codes outside 1..6 (completed, error,
		 * exception) only change the state. The code is returned so callers can return it as the
		 * next state.
		 */
		public static int Otg_sendCommand(int cmd) 
		{
			Util.log("Otg_sendCommand" + cmd);
			
			m_device_state = cmd;
			m_byteReceive.clear();

			if (cmd >= DOWNLOAD_ECHO && cmd <= DOWNLOAD_GETDATA) 
			{
				if (cmd == DOWNLOAD_TIMESYNC) {
					Otg_doTimeSync();
				}
				else if(cmd == DOWNLOAD_GETDATA)
				{
					Otg_getNextData();			
				}
				else
				{
					if(m_nProtocolFlag == 1)
						onFTDIWirte(COMMAND_1[cmd]);
					else
						onFTDIWirte(COMMAND_2[cmd]);
				}
			}

			return cmd;
		}

		/**
		 * Without a device nothing is sent, and write exceptions are ignored. In both cases the
		 * state has already advanced and only timeOut will move it on.
		 */
		private static void onFTDIWirte(byte[] command) 
		{
			Util.log("otg wirte: " +  command);
			if(ftDev == null)
				return;

			try {
				ftDev.write(command, command.length);
			} catch (Exception e) { }
		}

		public static	int getDeviceStatus()
		{
			return m_device_state;
		}

		public static void setDeviceStatus(int status)
		{
			m_device_state = status;
		}

		public static FT_Device getFTDev()
		{
			return ftDev;
		}

		public static void setFTDev(FT_Device device)
		{
			ftDev = device;
		}

		public static void setTimer(long time)
		{
			mEndTimeMillis = time;
		}

		public static long getTimer()
		{
			return mEndTimeMillis;
		}

		public static int getCount(){
			return nCount;
		}

		public static int getGlucoseCount(){
			return m_nGlucoseCount;
		}

		/**
		 * Returns the live list, which the next initDownload empties.
		 */
		public static ArrayList<GlucoseData> getOTGCList(){
			return m_data_list;
		}	
		
		/**
		 * The caller passes the number of bytes it wants read. Requires an open ftDev. The bytes
		 * are appended to the reply built up since the last request, and makeFullData judges the
		 * reply as a whole.
		 */
		public static void setReadData(int size){
			Util.log("otg readData: " , m_byteBuffer);
			if (size <= 0)
				return;
			if (size > m_byteBuffer.length)
				m_byteBuffer = new byte[size];
			ftDev.read(m_byteBuffer, size);

			m_byteReceive.append(m_byteBuffer, 0, size);		
		}	
		
}
