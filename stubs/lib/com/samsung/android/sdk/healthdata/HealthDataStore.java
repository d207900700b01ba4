package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Samsung Health SDK's HealthDataStore, the connection to Samsung Health's data store. Here the
 * store itself is in this process: records of each data type, kept in memory and shared by every store (so a test
 * can look at them with records(), or write as another app through a store made with that app's Context). Each
 * record carries the writer's package in "pkg_name". connectService() always succeeds.
 */
public class HealthDataStore {
	private static final Map<String, List<HealthData>> sRecords = new HashMap<String, List<HealthData>>();

	private final String mPackageName;
	private final ConnectionListener mListener;

	public HealthDataStore(Context context, ConnectionListener listener) {
		mPackageName = context.getPackageName();
		mListener = listener;
	}

	public void connectService() {
		mListener.onConnected();
	}

	String getPackageName() {
		return mPackageName;
	}

	/** The live records of a data type, shared by the whole process; lock on the list to use it. */
	public static List<HealthData> records(String dataType) {
		synchronized (sRecords) {
			List<HealthData> list = sRecords.get(dataType);
			if (list == null) {
				list = new ArrayList<HealthData>();
				sRecords.put(dataType, list);
			}
			return list;
		}
	}

	public interface ConnectionListener {
		void onConnected();

		void onConnectionFailed(HealthConnectionErrorResult error);

		void onDisconnected();
	}
}
