package com.samsung.android.sdk.healthdata;

/**
 * Stands in for the Samsung Health SDK's HealthResultHolder, the pending result of a request. The stand-in store
 * answers at once, so the listener is called as soon as it is set.
 */
public class HealthResultHolder<T extends HealthResultHolder.BaseResult> {
	private final T mResult;

	HealthResultHolder(T result) {
		mResult = result;
	}

	public void setResultListener(ResultListener<T> listener) {
		listener.onResult(mResult);
	}

	public interface ResultListener<T> {
		void onResult(T result);
	}

	/** A finished request. */
	public static class BaseResult {
	}
}
