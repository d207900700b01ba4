package com.welsaza.library.nfc.tech.chip.sic43N1x;

import com.welsaza.library.nfc.tech.chip.protocol.RegisterHandler;

public interface Register extends RegisterHandler {
	
	/** Pack register address used to change the value of memory. */
	public static final byte REG_ADDR_PACK = (byte) 0xFF;
	
	/** Pack register byte 0 address : This register value describe is secondary NFC password authentication will verify or no verify. 
	 */
	public static final byte REG_ADDR_PACK_B0 = 0x00;
	/** Pack register all-bytes mask. */
	public static final byte PACK_ALL_BYTE = (byte) 0xFF;
	
	/** Pack register byte 1 address */
	public static final byte REG_ADDR_PACK_B1 = 0x01;
	/** Password register address used to set password of memory. */
	public static final byte REG_ADDR_PWD = (byte) 0xFE;
	
	/** Password register byte 0 address : This register used to write authentication password. */
	public static final byte REG_ADDR_PWD_B0 = 0x00;
	/** Password register all-bytes mask. */
	public static final byte PWD_ALL_BYTE = (byte) 0xFF;
	
	/** Password register byte 1 address */
	public static final byte REG_ADDR_PWD_B1 = 0x01;
	/** Password register byte 2 address */
	public static final byte REG_ADDR_PWD_B2 = 0x02;
	/** Password register byte 3 address */
	public static final byte REG_ADDR_PWD_B3 = 0x03;
	/** Configuration 0 register address used to set chip's configuration 0. */
	public static final byte REG_ADDR_CFG0 = (byte) 0xFC;
	
	/** Configuration 0 authentication byte address. */
	public static final byte REG_ADDR_CFG0_AUTH0 = 0x03;
	/** Configuration 0 register authentication enable default value.<p>
	 * AUTH0_3 : 0xFF		Page 79 return Authentication_Require<p>
	 * AUTH0_2 : 0xFF		Page 79 return Authentication_Require<p>
	 * AUTH0_1 : 0xFF		Page 79 return Authentication_Require<p>
	 * AUTH0_0 : 0xFF		Page 79 return Authentication_Require
	 */
	public static final byte CFG0_AUTH0 = (byte) 0xFF;
	
	/** Configuration 0 field detector param byte address. */
	public static final byte REG_ADDR_CFG0_FDP = 0x00;
	/** Field detector param settings */
	public static final byte CFG0_FDP_CFG = 0x03;
	/** Sleep mode enable setting.<p>
	 * 1b = Sleep Mode	: The chip will not response to any command exclude INITIALIZE command.<p>
	 * 0b = Quad Mode	: The chip will return to Sleep after remaining time is equal to timeout count.
	 */
	public static final byte CFG0_FDP_SLEEP_EN = 0x08;
	/** Configuration 1 register address used to set chip's configuration 1. */
	public static final byte REG_ADDR_CFG1 = (byte) 0xFD;
	
	/** Configuration 1 RFD configuration options address. */
	public static final byte REG_ADDR_CFG1_RFDCFG = 0x02;
	/** nOUT setting.<p>
	 * 0 = Open-Collector	: nOUT port output be connect with (internal)pull-up resistor.<p>
	 * 1 = TTL				: nOUT port output be connect with (internal)pull-up and pull-down resistor.
	 */
	public static final byte CFG1_RFDCFG_OUTPUT_TYPE = 0x04;
	/** Auto detect:
	 * 1b = Enable false tampering protect.<p>
	 * 0b = Disable false tampering protect.
	 */
	public static final byte CFG1_RFDCFG_AUTO_DET_EN = (byte) 0x80;
	/** Tamper configuration:
	 * Set status NORMAL mode flag.
	 */
	public static final byte CFG1_RFDCFG_TAMPER_CONF = 0x60;
	/** Tamper mode 
	 * 1b = Tamper detection is running.
	 */
	public static final byte CFG1_RFDCFG_TAMPER_MD = 0x10;
	/** Tamper setting:<p>
	 * 1b = Enable auto-detect and tampering.<p>
	 * 0b = Only auto-detect, but can not tamper.
	 */
	public static final byte CFG1_RFDCFG_TAMPER_ST = 0x08;
	/** Configuration 1 authentication password configuration address. */
	public static final byte REG_ADDR_CFG1_AUTHL = 0x00;
	/** Memory authentication authorization.<p> 
	 * 1b = Secondary NFC authentication password.<p>
	 * 0b = Secondary NFS authentication password.
	 */
	public static final byte CFG1_AUTHL_PROT = ((byte) 0x80);
	/** Authentication attempt limitation number. */
	public static final byte CFG1_AUTHL_AUTHLIM = 0x07;
	/** Authentication attempt settings value.<p>
	 * 1b = No limit.<p>
	 * 0b = Limit authentication attempt.
	 */
	public static final byte CFG1_AUTHL_CFG_LOCK = (byte) 0x40;
	/** Configuration 1 memory configuration address. */
	public static final byte REG_ADDR_CFG1_MEMCFG = 0x03;
	/** Memory configuration:<p>
	 * 1b = lock this bit, this will let read write memory and key to IRQ_INT. Change this value will unlock..<p>
	 * 0b = not lock.
	 */
	public static final byte CFG1_MEMCFG_144_LOCKF = 0x04;
	/** Memory configuration:<p>
	 * 00b = 144 bytes mode.<p>
	 * 01b = 256 bytes mode.
	 */
	public static final byte CFG1_MEMCFG_MEM_CFG = 0x03;
}
