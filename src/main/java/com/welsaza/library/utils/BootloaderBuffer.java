/*
 * Loads an Intel HEX or Motorola S-record firmware file into memory and splits its data into
 * address blocks for a bootloader. storeFileToBuffer drives the work: storeFile reads the file
 * into text lines, then each line is checksum-checked and parsed by ReadHexDataLineByLine into the
 * static HexFile fields. A switch on the record type then fills the current HexDataRecords entry.
 * The public getters read those entries by index once loading has finished.
 */
package com.welsaza.library.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * All state is static, so only one file can be held at a time, and the instance getters read the
 * same static records array as the static ones.
 */
public class BootloaderBuffer {
    private static BufferedInputStream mBufferedInput;
    /**
     * Holds one block per Intel extended address record (or per first data line seen before any
     * such record), or one block per S0 header.
     */
    private static HexDataRecords[] records;
    /**
     * Index of the block now being filled; -1 means no block has been opened yet, and
     * createNewRecords expects records.length to equal rIndex + 1.
     */
    private static int rIndex;
    private static String mPath = FileHandler.DEFAULT_WORK_FOLDER;
    /**
     * Caps how many bytes one file read takes and sets the size of each block's data array, so
     * every new block allocates this many bytes.
     */
    private static final int BUFFER_SIZE = 16777215;
    /**
     * The file's lines with every ':' (Intel) or every 'S' (S-record) removed, so each line starts
     * at its byte count or type digit.
     */
    private static String[] mBufferString;
    private static int mFileSize = 0;
    private static final byte START_CODE_INTEL_HEX = 0x3A;//58
    private static final byte START_CODE_S_RECORD = 0x53;//S ascii=83
    private static FILE_FORMAT mFormat = FILE_FORMAT.HEX;
    /**
     * Width of the address field of the last parsed line, in hex digits, also used as the size of
     * each new block's address and jump arrays.
     */
    private static int mAddressLength = 0;
    private enum FILE_FORMAT {
        HEX, S19
    }
    private static class HexFile {
        /**
         * Scratch fields holding only the line parsed last; they are overwritten by each
         * ReadHexDataLineByLine call before the switch reads them.
         */
        private static int mByteCount, mAddress, mRecordType;
        private static byte[] mData;
    }
    public final static int INTEL_HEX_DATA_RECORD = 0x00;
    public final static int INTEL_HEX_END_OF_FILE_RECORD = 0x01;
    public final static int INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD = 0x02;
    public final static int INTEL_HEX_START_SEGMENT_ADDRESS_RECORD = 0x03;
    public final static int INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD = 0x04;
    public final static int INTEL_HEX_START_LINEAR_ADDRESS_RECORD = 0x05;
    public final static int S_RECORD = START_CODE_S_RECORD;

    //S0 record is located at the beginning of each by block
    public final static int S_RECORD_S0_BLOCK_HEADER = 0x53;//address field: 4 hex digits

    //S1 record is located at the beginning of data block
    public final static int S_RECORD_S1_DATA_SEQUENCE = 0x54;//address field: 4 hex digits

    //S2 record is located at the beginning of data block
    public final static int S_RECORD_S2_DATA_SEQUENCE = 0x55;//address field: 6 hex digits

    //S3 record is located at the beginning of data block
    public final static int S_RECORD_S3_DATA_SEQUENCE = 0x56;//address field: 8 hex digits

    //S5 record is optional
    public final static int S_RECORD_S5_RECORD_COUNT = 0x58;

    //S7 record is last record
    public final static int S_RECORD_S7_END_OF_BLOCK = 0x5A;//address field: 8 hex digits

    //S8 record is last record
    public final static int S_RECORD_S8_END_OF_BLOCK = 0x5B;//address field: 6 hex digits

    //S9 record is last record
    public final static int S_RECORD_S9_END_OF_BLOCK = 0x5C;//address field: 4 hex digits


    /**
     * Read cursor into the current line, advanced by each separateDataTo* call, so the order of
     * those calls fixes the field layout.
     */
    private static int bIndex = 0;

    /**
     * Parses lines until an end record sets hexLastRecord; a file whose last line is not an end
     * record reads past the array and ends in the IOException below.
     */
    public static void storeFileToBuffer(String fileName) throws IOException {
        boolean hexLastRecord = false;
        try {
            storeFile(fileName);
            //initial Hex records
            rIndex = -1;
            // Starts with an empty array to match rIndex -1, so the first createNewRecords grows
            // it to one entry.
            records = new HexDataRecords[rIndex + 1];
            for (int pLocation = 0; !hexLastRecord; pLocation++) {
                // The checksum uses the format found by storeFile, so storeFile must run first.
                if (!checksumCalculator(mBufferString[pLocation]))
                    throw new IOException("Checksum mismatch at line " + (pLocation + 1));
                ReadHexDataLineByLine(pLocation);
                switch (HexFile.mRecordType) {
                    case INTEL_HEX_DATA_RECORD:
                        //data record
                        //create new object for a new set of data.
                        if (rIndex < 0)
                            createNewRecords();
                        //data store to array
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, HexFile.mAddress, HexFile.mByteCount);
                        //check start address of data.
                        if (records[rIndex].mStartAddress > HexFile.mAddress)//lower address
                            records[rIndex].mStartAddress = HexFile.mAddress;//reset to lower address
                        //data array length
                        records[rIndex].mDataLength += rangeDataLength(HexFile.mByteCount);
                        break;
                    case INTEL_HEX_END_OF_FILE_RECORD:
                        //end of file record
                        for (int i = 0; i <= rIndex; i++) {
                            //get data range between start address and end address
                            byte[] dataBuffer = new byte[records[i].mDataLength];//dataBuffer : 0~n
                            // Continuing that example, this copies bytes 0x0100 to 0x011F into a
                            // 32-byte buffer.
                            System.arraycopy(records[i].mDataRecord, records[i].mStartAddress, dataBuffer, 0, records[i].mDataLength);
                            //address depends on hex file type.which mean HexFile.mAddressLength.
                            //must change start address to new one,the minimum value usually mAddressLength
                            System.arraycopy(Tools.parseFixIntToByteArray(records[i].mStartAddress, 2), 0, records[i].mAddrRecord, 2, 2);
                            //reduce bytes number of data size
                            records[i].mDataRecord = new byte[records[i].mDataLength];
                            //get new data array. that is bytes index from returned array doing by start address
                            System.arraycopy(dataBuffer, 0, records[i].mDataRecord, 0, records[i].mDataLength);
                        }
                        hexLastRecord = true;
                        break;
                    case INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD:
                        // Each extended address record opens a new block, so data lines after it
                        // fill that block.
                        createNewRecords();
                        //set new address.
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mAddrRecord, 0, HexFile.mByteCount);
                        break;
                    case INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD:
                        createNewRecords();
                        //set new address.
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mAddrRecord, 0, HexFile.mByteCount);
                        break;
                    case INTEL_HEX_START_SEGMENT_ADDRESS_RECORD:
                        //jump command
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mJumpRecord, 0, HexFile.mByteCount);
                        break;
                    case INTEL_HEX_START_LINEAR_ADDRESS_RECORD:
                        //jump command
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mJumpRecord, 0, HexFile.mByteCount);
                        break;
                    //below S19 record
                    case S_RECORD_S0_BLOCK_HEADER:
                        //get module name.20bytes ascii code
                        createNewRecords();
                        //a short header (the name alone) leaves the fields after it empty
                        HexFile.mData = Arrays.copyOf(HexFile.mData, Math.max(HexFile.mByteCount, 24));
                        byte[] moduleName = new byte[20];
                        System.arraycopy(HexFile.mData, 0, moduleName, 0, 20);
                        records[rIndex].mModuleName = Tools.parseByteArrayToASCIIString(moduleName);
                        //get version.2bytes
                        byte[] version = new byte[2];
                        System.arraycopy(HexFile.mData, 20, version, 0, 2);
                        records[rIndex].mVersion = Tools.parseByteArrayToInt(version);
                        //get revision.2bytes
                        byte[] revision = new byte[2];
                        System.arraycopy(HexFile.mData, 22, revision, 0, 2);
                        records[rIndex].mRevision = Tools.parseByteArrayToInt(revision);
                        //get comment.
                        byte[] comment = new byte[HexFile.mData.length - 24];
                        System.arraycopy(HexFile.mData, 24, comment, 0, comment.length);
                        records[rIndex].mTextComment = Tools.parseByteArrayToASCIIString(comment);
                        break;
                    case S_RECORD_S1_DATA_SEQUENCE:
                    case S_RECORD_S2_DATA_SEQUENCE:
                    case S_RECORD_S3_DATA_SEQUENCE:
                        // S-record data is appended at the running length rather than at its
                        // address, and an S1–S3 line before any S0 header indexes records[-1] and
                        // fails.
                        System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, records[rIndex].mDataLength, HexFile.mByteCount);
                        // Only the first data line of a block supplies its load and jump address.
                        if (records[rIndex].mDataLength == 0) {//if the 1st line
                            //set new address.
                            records[rIndex].mAddrRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, mAddressLength);
                            records[rIndex].mJumpRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, mAddressLength);
                        }
                        // Lengths are rounded up, so a 13-byte line advances the next write offset
                        // by 16 and leaves 3 zero bytes between lines.
                        records[rIndex].mDataLength += rangeDataLength(HexFile.mByteCount);
                        break;
                    case S_RECORD_S5_RECORD_COUNT:
                        records[rIndex].mRecordCounter = HexFile.mAddress;
                        //falls through to the last-line check
                    case S_RECORD_S7_END_OF_BLOCK:
                    case S_RECORD_S8_END_OF_BLOCK:
                    case S_RECORD_S9_END_OF_BLOCK:
                        // End records inside the file only close a block; loading stops only on
                        // the file's final line.
                        if (mBufferString.length == (pLocation + 1))//reach last line of string
                            hexLastRecord = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, including the checksum mismatch above, is logged and rethrown as an
            // IOException with no message or cause.
            SICLog.i("BootloaderBuffer$storeFileToBuffer", "This file : \"" + fileName + "\" has error. please check file is correct?");
            e.getStackTrace();
            throw new IOException();
        }
    }

    /**
     * Rounds up to a multiple of 4 by adding 3 and truncating, so 13 gives 16, 16 gives 16, 5
     * gives 8 and 0 gives 0.
     */
    private static int rangeDataLength(int byteCount) {
        byteCount = byteCount + 3;
        return ((byteCount / 4) * 4);
    }

    private static void createNewRecords() {
        // Grows the array by one while keeping the old entries; from rIndex k and length k+1 the
        // increments and decrements leave rIndex k+1, a length of k+2 and a fresh block in the
        // last slot.
        HexDataRecords[] records_buffer = new HexDataRecords[++rIndex];
        System.arraycopy(records, 0, records_buffer, 0, rIndex++);
        records = new HexDataRecords[rIndex];
        System.arraycopy(records_buffer, 0, records, 0, --rIndex);
        records[rIndex] = new HexDataRecords();
        // The block's address arrays take their size from the last parsed line, so the header or
        // extended record must be parsed before this call.
        records[rIndex].mAddressLength = mAddressLength;
        records[rIndex].setAddrRecord();
    }


    private static void storeFile(String f) throws IOException {
        byte[] bufferedByteArray = new byte[BUFFER_SIZE];
        // fileName is appended directly to mPath with no separator added.
        mBufferedInput = new BufferedInputStream(new FileInputStream(mPath + f));
        // A single read call fills the buffer; an empty file returns -1 here and the negative
        // array size below makes loading fail.
        mFileSize = mBufferedInput.read(bufferedByteArray);
        byte[] temp = new byte[mFileSize];
        System.arraycopy(bufferedByteArray, 0, temp, 0, mFileSize);
        // Only the first byte decides the format: 'S' selects S-record, and anything else is
        // treated as Intel HEX.
        mFormat = checkFileFormat(temp[0]);
        if (mFormat == null || mFormat == FILE_FORMAT.HEX)
            mBufferString = Tools.parseByteArrayToASCIIString(temp).replaceAll(":", "").split("\\r?\\n");
        else {
            switch (mFormat) {
                case S19:
                    // Every 'S' in the text is removed, not only the leading one, which works
                    // because hex digits never contain it.
                    mBufferString = Tools.parseByteArrayToASCIIString(temp).replaceAll("S", "").split("\\r?\\n");
                    break;
                default:
                    break;
            }
        }
        mBufferedInput.close();
    }

    private static FILE_FORMAT checkFileFormat(byte firstByte) {
        if (firstByte == START_CODE_S_RECORD)
            return FILE_FORMAT.S19;
        else
            return FILE_FORMAT.HEX;
    }

    /**
     * Resets rIndex to 0 with an empty array; storeFileToBuffer sets rIndex back to -1 before it
     * creates blocks, so the two stay consistent there.
     */
    public static void clearBuffer() {
        mBufferedInput = null;
        mBufferString = null;
        mFileSize = 0;
        mAddressLength = 0;
        mFormat = FILE_FORMAT.HEX;
        bIndex = 0;
        rIndex = 0;
        records = new HexDataRecords[0];
    }

    /**
     * Fills the HexFile fields and returns the data bytes; the caller uses only the fields.
     */
    private static byte[] ReadHexDataLineByLine(int pLocation) {
        // Each line is parsed from its first character, so the cursor is rewound here.
        bIndex = 0;
        if (!checksumCalculator(mBufferString[pLocation]))
            return null;
        if (mFormat == null || mFormat == FILE_FORMAT.HEX) {
            mAddressLength = 4;
            // Intel layout after ':' removal: 2-digit byte count, 4-digit address, 2-digit type,
            // then byte count × 2 digits of data.
            HexFile.mByteCount = separateDataToInteger(mBufferString[pLocation], 2);
            HexFile.mAddress = separateDataToInteger(mBufferString[pLocation], mAddressLength);
            HexFile.mRecordType = separateDataToInteger(mBufferString[pLocation], 2);
            HexFile.mData = separateDataToByteArray(mBufferString[pLocation], HexFile.mByteCount * 2);
        } else {
            switch (mFormat) {
                case S19:
                    mAddressLength = 0;
                    // The type digit is added to the 'S' code, so "S1" becomes 0x54 and "S9"
                    // becomes 0x5C, which matches the S_RECORD_* constants.
                    HexFile.mRecordType = START_CODE_S_RECORD + separateDataToInteger(mBufferString[pLocation], 1);
                    HexFile.mByteCount = separateDataToInteger(mBufferString[pLocation], 2);
                    //address field length in hex digits
                    switch (HexFile.mRecordType) {
                        case S_RECORD_S0_BLOCK_HEADER:
                        case S_RECORD_S1_DATA_SEQUENCE:
                        case S_RECORD_S9_END_OF_BLOCK:
                            mAddressLength = 4;
                            break;
                        case S_RECORD_S2_DATA_SEQUENCE:
                        case S_RECORD_S8_END_OF_BLOCK:
                            mAddressLength = 6;
                            break;
                        case S_RECORD_S3_DATA_SEQUENCE:
                        case S_RECORD_S7_END_OF_BLOCK:
                            mAddressLength = 8;
                            break;
                        default:
                            break;
                    }

                    HexFile.mAddress = separateDataToInteger(mBufferString[pLocation], mAddressLength);
                    //byte count covers address and checksum bytes; keep data bytes only
                    HexFile.mByteCount -= mAddressLength / 2 + 1;
                    HexFile.mData = separateDataToByteArray(mBufferString[pLocation], HexFile.mByteCount * 2);
                    break;
                default:
                    break;
            }
        }
        return HexFile.mData;
    }

    /**
     * Reads l hex digits at the cursor as an unsigned number and moves the cursor past them.
     */
    private static int separateDataToInteger(String t, int l) {
        return Integer.parseInt(t.substring(bIndex, bIndex += l), 16);
    }

    /**
     * Takes l hex digits at the cursor as bytes and moves the cursor past them.
     */
    private static byte[] separateDataToByteArray(String t, int l) {
        return Tools.parseHexStringToByteArray(t.substring(bIndex, bIndex += l));
    }

    /**
     * Decodes the whole line, checksum included, and compares the checksum with the last byte.
     */
    private static boolean checksumCalculator(String checksum) {
        ////check sum = 2's complement values of previous data by byte unit.
        byte[] chkByteBuf = Tools.parseHexStringToByteArray(checksum);
        int chkLength = chkByteBuf.length;
        byte chkTmp = 0;
        if (mFormat == null || mFormat == FILE_FORMAT.HEX) {//intel hex
            //TO calculate Checksum
            for (int cIndex = 0; cIndex < chkLength - 1; cIndex++) {
                // The byte sum wraps at 8 bits; for ":0300300002337A1E" the bytes before 1E sum to
                // 0xE2, whose two's complement is 0x1E, so the line passes.
                chkTmp += chkByteBuf[cIndex];
            }
            //checkSum by 2's complement
            chkTmp = (byte) (~chkTmp + 1);
            //compare checksum is true or false?
            if (chkTmp == chkByteBuf[chkLength - 1])
                return true;
            else
                return false;
        } else {
            switch (mFormat) {
                case S19:
                    // S-records start at index 1, leaving the first byte out of the sum.
                    for (int cIndex = 1; cIndex < chkLength - 1; cIndex++) {
                        chkTmp += chkByteBuf[cIndex];
                    }
                    //checkSum by 1's complement
                    chkTmp = (byte) (~chkTmp);
                    //compare checksum is true or false?
                    if (chkTmp == chkByteBuf[chkLength - 1])
                        return true;
                    else
                        return false;
                default:
                    break;
            }
        }
        return chkTmp == chkByteBuf[chkLength - 1];
    }

    /**
     * Reports whether the input stream still has bytes; storeFile closes it, so after a load
     * available() throws and this returns false, and before any load the null stream also yields
     * false.
     */
    public static boolean isAvailable() {
        try {
            if (mBufferedInput.available() > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    //get HEX records
    private static class HexDataRecords {
        /**
         * Intel blocks hold 4 address bytes; S-record blocks have these arrays replaced on their
         * first data line.
         */
        private byte[] mAddrRecord;
        private byte[] mJumpRecord;
        private String mModuleName = "";
        private int mVersion = 0;
        private int mRevision = 0;
        private String mTextComment = "";
        private int mAddressLength = 4;
        private int mDataLength = 0;
        /**
         * Each block allocates the full BUFFER_SIZE; the end record trims Intel blocks to
         * mDataLength, but S-record blocks keep this size.
         */
        private byte[] mDataRecord = new byte[BUFFER_SIZE];
        private int mRecordCounter = 0;
        private int mStartAddress = 0;

        private void setAddrRecord() {
            // Any real 16-bit data address is at most 0xFFFF, so the first data line always lowers
            // this.
            mStartAddress = 0xffff;
            mAddrRecord = new byte[mAddressLength];
            mJumpRecord = new byte[mAddressLength];
        }
    }


    /**
     * index must be between 0 and getLengthRecords() − 1; the same holds for every getter below
     * that takes an index.
     */
    public String getModuleName(int index) {
        return records[index].mModuleName;
    }

    public int getVersion(int index) {
        return records[index].mVersion;
    }

    public int getRevision(int index) {
        return records[index].mRevision;
    }

    public String getTextComment(int index) {
        return records[index].mTextComment;
    }

    public int getRecordCounter(int index) {
        return records[index].mRecordCounter;
    }

    public static String getBufferString(int location) {
        return mBufferString[location];
    }

    public static int getFileSize() {
        return mFileSize;
    }

    public static int getDataLengthRecord(int index) {
        return records[index].mDataLength;
    }

    /**
     * Returns the block's own array, so changes made by the caller change the stored data.
     */
    public static byte[] getDataRecord(int index) {
        return records[index].mDataRecord;
    }

    public static byte[] getAddrRecord(int index) {
        return records[index].mAddrRecord;
    }

    public static byte[] getJumpRecord(int index) {
        return records[index].mJumpRecord;
    }

    /**
     * Sums array lengths rather than mDataLength, so each S-record block adds the full
     * BUFFER_SIZE.
     */
    public static int getAllDataLengthRecords() {
        int den = 0;
        for (int i = 0; i < records.length; i++)
            den += records[i].mDataRecord.length;
        return den;
    }

    public static int getLengthRecords() {
        return records.length;
    }
}
