package com.welsaza.library.utils;

import android.util.Log;

/**
 * Library log: {@code android.util.Log} that also takes a null message
 * (callers pass {@code e.getMessage()}).
 */
public class SICLog {

	public static void i(String tag, String msg) {
		// String.valueOf turns null into "null", which Log accepts.
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
