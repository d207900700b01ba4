/*
 * Contract for turning caller data into a command byte buffer.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

public interface CommandsHandler {
    public abstract byte[] getBuffer(byte[] data);
}
