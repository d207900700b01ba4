package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Stands in for the IntentIntegrator of ZXing's barcode scanner, in the package the app imports. initiateScan()
 * starts the capture activity set with setCaptureActivity for a result (request code REQUEST_CODE), with the
 * options in the extras SCAN_FORMATS, BEEP_ENABLED and BARCODE_IMAGE_ENABLED. That activity answers RESULT_OK with
 * the scanned text in the extra SCAN_RESULT and its format in SCAN_RESULT_FORMAT; parseActivityResult reads it.
 */
public class IntentIntegrator {
	public static final int REQUEST_CODE = 0x0000c0de;
	public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

	private final Activity mActivity;
	private Class<?> mCaptureActivity;
	private Collection<String> mFormats;
	private boolean mBeepEnabled = true;
	private boolean mBarcodeImageEnabled;

	public IntentIntegrator(Activity activity) {
		mActivity = activity;
	}

	public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
		mCaptureActivity = captureActivity;
		return this;
	}

	public IntentIntegrator setDesiredBarcodeFormats(Collection<String> formats) {
		mFormats = formats;
		return this;
	}

	public IntentIntegrator setBeepEnabled(boolean enabled) {
		mBeepEnabled = enabled;
		return this;
	}

	public IntentIntegrator setBarcodeImageEnabled(boolean enabled) {
		mBarcodeImageEnabled = enabled;
		return this;
	}

	public void initiateScan() {
		Intent intent = new Intent(mActivity, mCaptureActivity);
		if (mFormats != null) {
			intent.putExtra("SCAN_FORMATS", TextUtils.join(",", mFormats));
		}
		intent.putExtra("BEEP_ENABLED", mBeepEnabled);
		intent.putExtra("BARCODE_IMAGE_ENABLED", mBarcodeImageEnabled);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** The scan in an activity result, or null when the result is not a scan's. */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode != Activity.RESULT_OK || intent == null) {
			return new IntentResult(null);
		}
		return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
	}
}
