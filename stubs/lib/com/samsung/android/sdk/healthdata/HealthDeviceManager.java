package com.samsung.android.sdk.healthdata;

import java.util.UUID;

/** Stands in for the Samsung Health SDK's HealthDeviceManager: gives this phone as a measuring device. */
public class HealthDeviceManager {
	private static final HealthDevice LOCAL_DEVICE = new HealthDevice(UUID.randomUUID().toString());

	public HealthDeviceManager(HealthDataStore store) {
	}

	public HealthDevice getLocalDevice() {
		return LOCAL_DEVICE;
	}
}
