package com.samsung.android.sdk.healthdata;

/** Stands in for the Samsung Health SDK's HealthDevice: a device that measures data, known by its uuid. */
public class HealthDevice {
	private final String mUuid;

	HealthDevice(String uuid) {
		mUuid = uuid;
	}

	public String getUuid() {
		return mUuid;
	}
}
