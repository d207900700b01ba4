/*
 * A tag type that inherits all behaviour from SIC43xx and offers the same Activity and Context
 * constructors.
 */
package com.welsaza.library.nfc.tech.chip.sic43N1x;

import android.app.Activity;
import android.content.Context;

import com.welsaza.library.nfc.tech.chip.sictag.SIC43xx;

public class SIC43N1x extends SIC43xx {

	public SIC43N1x(Activity activity) {
		super(activity);
	}
	
	public SIC43N1x(Context context) {
		super(context);
	}
}
