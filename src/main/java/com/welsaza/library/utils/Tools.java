package com.welsaza.library.utils;

import java.nio.charset.Charset;

/**
 * Byte, hex and int conversions and the checksum of the NFC library.
 */
public class Tools {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** "0A1B" for {0x0A, 0x1B}; "null" for null (for logs) */
	public static String parseByteArrayToHexString(byte[] data) {
		if (data == null)
			return "null";
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data)
			hex.append(parseByteToHexString(b));
		return hex.toString();
	}

	/** two hex digits */
	public static String parseByteToHexString(byte b) {
		// The shift sign-extends a negative byte, and the mask keeps only its high digit. For
		// example, 0xF3 gives "F3".
		return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] });
	}

	/** {0x0A, 0x1B} for "0A1B"; an odd count of digits is read as if led by a '0' */
	public static byte[] parseHexStringToByteArray(String hex) {
		// For example, "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** hex digits of the string's ASCII bytes */
	public static String toHex(String ascii) {
		return parseByteArrayToHexString(ascii.getBytes(Charset.forName("US-ASCII")));
	}

	public static String parseByteArrayToASCIIString(byte[] data) {
		return new String(data, Charset.forName("US-ASCII"));
	}

	/** big-endian */
	public static int parseByteArrayToInt(byte[] data) {
		int value = 0;
		for (byte b : data)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	/** the 4 bytes of {@code value}, big-endian */
	public static byte[] parseIntToByteArray(int value) {
		return parseFixIntToByteArray(value, 4);
	}

	/** {@code value} big-endian in as few bytes as hold it (at least one) */
	public static byte[] parseFixIntToByteArray(int value) {
		int length = 1;
		// The unsigned shift makes a negative value take all 4 bytes. For example, 0x1234 gives
		// {0x12, 0x34}, and 0 gives {0x00}.
		while (length < 4 && (value >>> (8 * length)) != 0)
			length++;
		return parseFixIntToByteArray(value, length);
	}

	/** the low {@code length} bytes of {@code value}, big-endian */
	public static byte[] parseFixIntToByteArray(int value, int length) {
		byte[] data = new byte[length];
		// For length over 4 the leading bytes are padded by the signed shift: 0x00 for positive
		// values, 0xFF for negative ones.
		for (int i = length - 1; i >= 0; i--, value >>= 8)
			data[i] = (byte) value;
		return data;
	}

	/** XOR of all bytes (ST bootloader checksum) */
	public static byte checkSum(byte[] data) {
		// An empty array gives 0. For example, {0x01, 0x02, 0x04} gives 0x07.
		byte sum = 0;
		for (byte b : data)
			sum ^= b;
		return sum;
	}
}
