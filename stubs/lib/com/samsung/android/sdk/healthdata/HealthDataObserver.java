package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Samsung Health SDK's HealthDataObserver: told (on its Handler, or at once when it has none)
 * after any store inserts, updates or deletes records of the data type it watches.
 */
public abstract class HealthDataObserver {
	private static final List<Object[]> sObservers = new ArrayList<Object[]>();

	private final Handler mHandler;

	public HealthDataObserver(Handler handler) {
		mHandler = handler;
	}

	public abstract void onChange(String dataTypeName);

	public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
		synchronized (sObservers) {
			sObservers.add(new Object[] { dataType, observer });
		}
	}

	static void notifyChange(final String dataType) {
		List<Object[]> observers;
		synchronized (sObservers) {
			observers = new ArrayList<Object[]>(sObservers);
		}
		for (Object[] entry : observers) {
			final HealthDataObserver observer = (HealthDataObserver) entry[1];
			if (!dataType.equals(entry[0])) {
				continue;
			}
			if (observer.mHandler == null) {
				observer.onChange(dataType);
			} else {
				observer.mHandler.post(new Runnable() {
					@Override
					public void run() {
						observer.onChange(dataType);
					}
				});
			}
		}
	}
}
