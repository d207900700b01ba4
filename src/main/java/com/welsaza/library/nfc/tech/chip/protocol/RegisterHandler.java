/*
 * Shared register constants with no methods: single-bit masks BIT_0 to BIT_7 plus all-set and
 * none-set bytes, response flag bytes, an int ATQA value and BYTE_0 to BYTE_3 holding 0 to 3.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

public interface RegisterHandler {

    byte BIT_0 = (byte) 0x01;
    byte BIT_1 = (byte) 0x02;
    byte BIT_2 = (byte) 0x04;
    byte BIT_3 = (byte) 0x08;
    byte BIT_4 = (byte) 0x10;
    byte BIT_5 = (byte) 0x20;
    byte BIT_6 = (byte) 0x40;
    byte BIT_7 = (byte) 0x80;
    byte BIT_A = (byte) 0xFF;
    byte BIT_N = (byte) 0x00;

    byte FLAG_NFC_ACK = (byte) 0x0A;
    byte FLAG_NFC_NAK = (byte) 0x0F;
    byte FLAG_NFC_SAK = (byte) 0x00;
    byte FLAG_EXCEPTION = (byte) 0x7E;
    byte FLAG_DISAPPEAR = (byte) 0x7D;
    byte FLAG_CLEAN = (byte) 0x7C;
    byte FLAG_UNKNOWN = (byte) 0x7F;

    /**
     * The only int constant here, since 0x4400 does not fit in a byte.
     */
    int FLAG_NFC_ATQA = 0x4400;

    byte BYTE_0 = (byte) 0x00;
    byte BYTE_1 = (byte) 0x01;
    byte BYTE_2 = (byte) 0x02;
    byte BYTE_3 = (byte) 0x03;
}
