/*
 * Shared constants: folder and file paths under the external storage root, a dialog request code,
 * and a FileType enum that pairs an extension string with a numeric code.
 */
package com.welsaza.library.utils;

import android.os.Environment;

public interface FileHandler {

    /**
     * Computed once when the interface initializes; BootloaderBuffer prefixes firmware file names
     * with this folder.
     */
    String DEFAULT_WORK_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SIC/";
    String DEFAULT_MEDIA_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
    String DEFAULT_LOG_FOLDER = DEFAULT_WORK_FOLDER + "log/";
    String DEFAULT_TMP_FOLDER = DEFAULT_WORK_FOLDER + "tmp/";
    String DEFAULT_LOG_FILE_PATH = DEFAULT_LOG_FOLDER + "log.txt";
    String DEFAULT_TMP_FILE_PATH = DEFAULT_TMP_FOLDER + "sic_tmp";

    /**
     * Codes group by high hex digit: 0x1_ image, 0x2_ text, 0x3_ audio; each group constant shares
     * its code with one member (raw, no_ext, wav), so a code does not identify a single constant.
     */
    public enum FileType {
        Image("IMAGE", 0x10),
        raw("raw", 0x10),
        jpg("jpg", 0x11),
        jpeg("jpeg", 0x11),
        png("png", 0x12),
        bmp("bmp", 0x13),
        gif("gif", 0x14),
        tiff("tiff", 0x15),
        ico("ico", 0x16),

        Text("TEXT", 0x20),
        no_ext("", 0x20),
        txt("txt", 0x21),
        doc("doc", 0x22),
        docx("docx", 0x23),
        hex("hex", 0x2F),
        s19("s19", 0x2E),

        Audio("AUDIO", 0x30),
        wav("wav", 0x30),
        mp3("mp3", 0x31),
        wma("wma", 0x32),
        ogg("ogg", 0x33),
        ac3("ac3", 0x34),
        aac("aac", 0x35),

        ndef("mndef", 0x44),

        Unknown("UNKNOWN", 0x00);

        private final String type;
        private final int code;

        private FileType(String type, int code) {
            this.type = type;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getType() {
            return type;
        }
    }

    public static final int DIALOG_LOAD_FILE = 1000;
}
