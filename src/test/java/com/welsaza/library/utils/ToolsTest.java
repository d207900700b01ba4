package com.welsaza.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welsaza.library.nfc.tech.chip.mcu.STCommand;
import com.welsaza.library.nfc.tech.chip.sic431x.Command;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void intPayloadsOfTheSic431xCommands() {
		// ANFCCommand.CMD_RXUR and SIC431x.clearFlagsRegister send the payload's first byte
		assertArrayEquals(new byte[] { (byte) 0xB2, 0 }, Command.RXUR.getBuffer(Tools.parseIntToByteArray(0)));
		assertArrayEquals(new byte[] { (byte) 0xB4, (byte) 0xFF },
				Command.CLEAR_FLAGS.getBuffer(Tools.parseFixIntToByteArray(0xFF)));
		// bootloader addresses: big-endian in the given length
		assertArrayEquals(new byte[] { 0, 0, 0x12, 0x34 }, Tools.parseFixIntToByteArray(0x1234, 4));
		assertEquals(0x0102, Tools.parseByteArrayToInt(new byte[] { 1, 2 }));
	}

	@Test
	public void checkSumIsTheXorOfTheBytes() {
		assertEquals(0x08 ^ 0x01, Tools.checkSum(new byte[] { 0x08, 0x00, 0x00, 0x01, 0x00 }));
		// extended global erase FFFF: checksum 00
		assertArrayEquals(new byte[] { -1, -1, 0 },
				STCommand.BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION.getBuffer(new byte[] { -1, -1 }));
	}

	@Test
	public void hexStrings() {
		// an S19 line without its 'S' has an odd count of digits: type, count, ...
		assertArrayEquals(new byte[] { 0x01, 0x13, (byte) 0xAB }, Tools.parseHexStringToByteArray("113ab"));
		assertEquals("0AFF", Tools.parseByteArrayToHexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertArrayEquals("SIC".getBytes(), Tools.parseHexStringToByteArray(Tools.toHex("SIC")));
	}
}
