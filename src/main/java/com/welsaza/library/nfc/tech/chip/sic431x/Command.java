/*
 * Builds the byte frames for the sic431x chip commands, pairing each constant's ID with a
 * getBuffer that puts a code byte from 0xB1 to 0xB6 before caller data. TXRU and TRXRU forward the
 * whole input, RXUR, CLEAR_FLAGS and READ_REGISTER_PAGE send only data[0], and WRITE_REGISTER_PAGE
 * sends two bytes. All but TXRU first pass the input through checkDataBuffer and return null when
 * it fails.
 */
package com.welsaza.library.nfc.tech.chip.sic431x;

import android.util.Log;

import com.welsaza.library.nfc.tech.chip.protocol.CommandsHandler;
import com.welsaza.library.utils.Preconditions;

public enum Command implements CommandsHandler {

    TXRU(0x1F4A) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // No check here: the whole input follows 0xB1, so {0x01, 0x02} becomes {0xB1, 0x01,
            // 0x02} and an empty array becomes {0xB1}.
            int len = data.length;
            byte[] buffer = new byte[len + 1];
            buffer[0] = (byte) 0xB1;
            System.arraycopy(data, 0, buffer, 1, len);
            return buffer;
        }
    },

    RXUR(0x1F54) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (Command.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0xB2, data[0]};
            }
            return null;
        }
    },

    TRXRU(0x1F5E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Unlike the other callers, passes 64 rather than data.length as the limit argument;
            // on success all of data is copied after 0xB3.
            if (Command.checkDataBuffer(data, 1, 64)) {
                int len = data.length;
                byte[] buffer = new byte[len + 1];
                buffer[0] = (byte) 0xB3;
                System.arraycopy(data, 0, buffer, 1, len);
                return buffer;
            }
            return null;
        }
    },

    CLEAR_FLAGS(0x1F68) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (Command.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0xB4, data[0]};
            }
            return null;
        }
    },

    READ_REGISTER_PAGE(0x1F72) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (Command.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0xB5, data[0]};
            }
            return null;
        }
    },

    WRITE_REGISTER_PAGE(0x1F7C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Copies data[0] and data[1] after 0xB6, so {0x0A, 0x05} gives {0xB6, 0x0A, 0x05}; any
            // extra bytes are dropped.
            if (Command.checkDataBuffer(data, 2, data.length)){
                byte[] buffer = new byte[3];
                buffer[0] = (byte) 0xB6;
                System.arraycopy(data, 0, buffer, 1, 2);
                return buffer;
            }
            return null;
        }
    };

    private final int commandID;

    Command(int id) {
        this.commandID = id;
    }

    public int getID() {
        return commandID;
    }

    /**
     * Same logic as the MFCLCommand check, logged under its own tag.
     */
    private static boolean checkDataBuffer(byte[] data, int offset, int bytes) {
        try {
            Preconditions.checkNotNull(data);
            Preconditions.checkPositionIndexes(offset, data.length, bytes);
            return true;
        } catch (Exception ex) {
            Log.e("SICCommands$checkDataBuffer", ex.getMessage());
        }
        return false;
    }
}
