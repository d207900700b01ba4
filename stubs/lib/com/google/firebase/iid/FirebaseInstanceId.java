package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's FirebaseInstanceId: the FCM token of this app instance, made once per process. A test
 * may set another with setToken(); null stands for a device without FCM.
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private static volatile String sToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return sToken;
	}

	public static void setToken(String token) {
		sToken = token;
	}
}
