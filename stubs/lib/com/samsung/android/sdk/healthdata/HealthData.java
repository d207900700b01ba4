package com.samsung.android.sdk.healthdata;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for the Samsung Health SDK's HealthData: one record, a set of named values. */
public class HealthData {
	final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

	public void putLong(String key, long value) {
		mValues.put(key, value);
	}

	public void putDouble(String key, double value) {
		mValues.put(key, value);
	}

	public void putInt(String key, int value) {
		mValues.put(key, value);
	}

	public void putString(String key, String value) {
		mValues.put(key, value);
	}

	/** The uuid of the device that measured the data (see HealthDeviceManager). */
	public void setSourceDevice(String deviceUuid) {
		mValues.put("deviceuuid", deviceUuid);
	}

	public Object get(String key) {
		return mValues.get(key);
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
