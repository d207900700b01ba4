package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase Cloud Messaging's FirebaseMessagingService, the app's receiver of pushes. There is no FCM
 * connection here: a message reaches the app when onMessageReceived is handed a RemoteMessage (a test builds one
 * with RemoteMessage.Builder).
 */
public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Called with a new token of this app instance. */
	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}
}
