package com.google.zxing.client.android;

/** Stands in for ZXing's IntentResult: a scan read back by IntentIntegrator; contents null when cancelled. */
public final class IntentResult {
	private final String mContents;
	private final String mFormatName;

	IntentResult(String contents, String formatName) {
		mContents = contents;
		mFormatName = formatName;
	}

	public String getContents() {
		return mContents;
	}

	public String getFormatName() {
		return mFormatName;
	}
}
