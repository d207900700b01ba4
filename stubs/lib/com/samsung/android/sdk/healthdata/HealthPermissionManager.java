package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Samsung Health SDK's HealthPermissionManager. The permissions the user has given are the
 * process-wide set granted (a test may change it); requestPermissions() stands for the user allowing them all in
 * Samsung Health's permission screen.
 */
public class HealthPermissionManager {
	public static final Set<PermissionKey> granted = Collections.synchronizedSet(new HashSet<PermissionKey>());

	public HealthPermissionManager(HealthDataStore store) {
	}

	public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
		Map<PermissionKey, Boolean> result = new HashMap<PermissionKey, Boolean>();
		for (PermissionKey key : keys) {
			result.put(key, granted.contains(key));
		}
		return result;
	}

	public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
		granted.addAll(keys);
		return new HealthResultHolder<PermissionResult>(new PermissionResult());
	}

	public enum PermissionType {
		READ, WRITE
	}

	public static class PermissionKey {
		private final String mDataType;
		private final PermissionType mType;

		public PermissionKey(String dataType, PermissionType type) {
			mDataType = dataType;
			mType = type;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PermissionKey && ((PermissionKey) o).mDataType.equals(mDataType)
					&& ((PermissionKey) o).mType == mType;
		}

		@Override
		public int hashCode() {
			return mDataType.hashCode() * 31 + mType.hashCode();
		}
	}

	public static class PermissionResult extends HealthResultHolder.BaseResult {
	}
}
