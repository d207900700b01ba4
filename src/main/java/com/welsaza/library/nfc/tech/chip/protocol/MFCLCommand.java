/*
 * Builds the byte buffer for each card command from caller data: every constant pairs a numeric
 * ID, returned by getID, with its own getBuffer. Two-byte commands put a fixed code byte before
 * data[0], data-phase commands copy a fixed count of leading bytes, and the plain AUTHENTICATION,
 * COMPATIBILITY_WRITE_EEPROM, RESTORE, INCREMENT and DECREMENT constants ignore data. Bytes are
 * read only after checkDataBuffer accepts the input, and a failed check makes getBuffer return
 * null instead of a partial buffer.
 */
package com.welsaza.library.nfc.tech.chip.protocol;

import android.util.Log;

import com.welsaza.library.utils.Preconditions;

public enum MFCLCommand implements CommandsHandler {

    AUTHENTICATION(0x100E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Ignores data and returns a one-byte array holding 0, the same result as the other
            // plain constants.
            return new byte[1];
        }
    },

    AUTHENTICATION_ACCESS(0x100F) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Only data[0] is used and any further bytes are ignored, so data {0x08} gives {0x60,
            // 0x08}.
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0x60, data[0]};
            }
            return null;
        }
    },

    AUTHENTICATION_ACCESS_OPTIONAL(0x1010) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Same shape as AUTHENTICATION_ACCESS but with code byte 0x61.
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0x61, data[0]};
            }
            return null;
        }
    },

    AUTHENTICATION_ENCRYPTED_DATA(0x1011) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Copies exactly the first eight bytes with no prefix; bytes past index 7 are dropped.
            if (MFCLCommand.checkDataBuffer(data, 8, data.length)) {
                byte[] buffer = new byte[8];
                System.arraycopy(data, 0, buffer, 0, 8);
                return buffer;
            }
            return null;
        }
    },

    READ_EEPROM(0x1018) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)) {
                return new byte[]{(byte) 0x30, data[0]};
            }
            return null;
        }
    },

    WRITE_EEPROM(0x1022) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Takes five bytes after the 0xA2 code, so data {0x04, 0x11, 0x22, 0x33, 0x44} yields
            // the six bytes {0xA2, 0x04, 0x11, 0x22, 0x33, 0x44}.
            if (MFCLCommand.checkDataBuffer(data, 5, data.length)){
                byte[] buffer = new byte[6];
                buffer[0] = (byte) 0xA2;
                System.arraycopy(data, 0, buffer, 1, 5);
                return buffer;
            }
            return null;
        }
    },

    COMPATIBILITY_WRITE_EEPROM(0x102C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[1];
        }
    },

    COMPATIBILITY_WRITE_EEPROM_ADDRESS(0x102D) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)){
                return new byte[]{(byte) 0xA0, data[0]};
            }
            return null;
        }
    },

    COMPATIBILITY_WRITE_EEPROM_DATA(0x102E) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Sixteen leading bytes are copied unprefixed, unlike the four-byte payloads of
            // RESTORE_DATA, INCREMENT_DATA and DECREMENT_DATA.
            if (MFCLCommand.checkDataBuffer(data, 16, data.length)){
                byte[] buffer = new byte[16];
                System.arraycopy(data, 0, buffer, 0, 16);
                return buffer;
            }
            return null;
        }
    },

    RESTORE(0x1036) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[1];
        }
    },

    RESTORE_ADDRESS(0x1037) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // The address forms for restore, increment and decrement differ only in the code byte
            // placed before data[0]: 0xC2, 0xC1 and 0xC0 respectively.
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)) {
                return new byte[]{(byte) 0xC2, data[0]};
            }
            return null;
        }
    },

    RESTORE_DATA(0x1038) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 4, data.length)){
                byte[] buffer = new byte[4];
                System.arraycopy(data, 0, buffer, 0, 4);
                return buffer;
            }
            return null;
        }
    },

    INCREMENT(0x1040) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[1];
        }
    },

    INCREMENT_ADDRESS(0x1041) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)) {
                return new byte[]{(byte) 0xC1, data[0]};
            }
            return null;
        }
    },

    INCREMENT_DATA(0x1042) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 4, data.length)){
                byte[] buffer = new byte[4];
                System.arraycopy(data, 0, buffer, 0, 4);
                return buffer;
            }
            return null;
        }
    },

    DECREMENT(0x104A) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[1];
        }
    },

    DECREMENT_ADDRESS(0x104B) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)) {
                return new byte[]{(byte) 0xC0, data[0]};
            }
            return null;
        }
    },

    DECREMENT_DATA(0x104C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (MFCLCommand.checkDataBuffer(data, 4, data.length)){
                byte[] buffer = new byte[4];
                System.arraycopy(data, 0, buffer, 0, 4);
                return buffer;
            }
            return null;
        }
    },

    TRANSFER(0x1054) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Like the address forms, sends code 0xB0 followed by data[0] only.
            if (MFCLCommand.checkDataBuffer(data, 1, data.length)) {
                return new byte[]{(byte) 0xB0, data[0]};
            }
            return null;
        }
    };

    /**
     * Set once per constant from the constructor argument and exposed through getID.
     */
    private final int commandID;

    MFCLCommand(int id) {
        this.commandID = id;
    }

    public int getID() {
        return commandID;
    }

    /**
     * Shared by every data-checking constant: passes data, then offset, data.length and the given
     * limit to Preconditions, and any exception from those checks is logged with its message and
     * turns into false. offset is the number of leading bytes the caller then reads, and every
     * caller here passes data.length as the limit.
     */
    private static boolean checkDataBuffer(byte[] data, int offset, int bytes) {
        try {
            Preconditions.checkNotNull(data);
            Preconditions.checkPositionIndexes(offset, data.length, bytes);
            return true;
        } catch (Exception ex) {
            Log.e("Commands$checkDataBuffer", ex.getMessage());
        }
        return false;
    }
}
