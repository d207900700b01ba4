/*
 * Shared byte constants for the MCU helper: erase selectors sent with the extended erase command,
 * masks for the boot and reset lines, and flag values.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import com.welsaza.library.nfc.tech.chip.protocol.RegisterHandler;

public interface STRegister extends RegisterHandler {

    byte[] EREASE_MEMORY_TOTAL_MASS = {(byte) 0xff };
    byte[] EXTENDED_EREASE_MEMORY_GLOBAL_MASS = {(byte) 0xff, (byte) 0xff};
    byte[] EXTENDED_EREASE_MEMORY_BANK_1 = {(byte) 0xff, (byte) 0xfe};
    byte[] EXTENDED_EREASE_MEMORY_BANK_2 = {(byte) 0xff, (byte) 0xfd};

    byte BOOT0PIN = 0x20;
    byte RESETPIN = (byte) 0x80;

    int FLAG_BL_NULL = 0x00;
    int FLAG_BL_NACK = 0x1f;
    int FLAG_BL_ACK = 0x79;
}
