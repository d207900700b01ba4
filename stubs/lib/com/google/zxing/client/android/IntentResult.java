package com.google.zxing.client.android;

/** Stands in for ZXing's IntentResult: a scan read back by IntentIntegrator; contents null when cancelled. */
public final class IntentResult {
	private final String mContents;

	IntentResult(String contents) {
		mContents = contents;
	}

	public String getContents() {
		return mContents;
	}
}
