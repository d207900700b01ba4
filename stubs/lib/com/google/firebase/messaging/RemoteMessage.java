package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stands in for Firebase Cloud Messaging's RemoteMessage: a push, with its data as key/value pairs. */
public class RemoteMessage {
	private final String mTo;
	private final Map<String, String> mData;

	private RemoteMessage(String to, Map<String, String> data) {
		mTo = to;
		mData = data;
	}

	public Map<String, String> getData() {
		return mData;
	}

	@Override
	public String toString() {
		return "RemoteMessage{to=" + mTo + ", data=" + mData + "}";
	}

	public static class Builder {
		private final String mTo;
		private final Map<String, String> mData = new HashMap<String, String>();

		public Builder(String to) {
			mTo = to;
		}

		public Builder setData(Map<String, String> data) {
			mData.clear();
			mData.putAll(data);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(mTo, new HashMap<String, String>(mData));
		}
	}
}
