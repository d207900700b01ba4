/*
 * Counts steps from the service's start: the step-counter sensor reports a running total since
 * boot, so the first value received is kept as a baseline and each later event shows the
 * difference. One notification builder is reused and reposted under one id, so the ongoing
 * notification updates in place.
 */
package air.SmartLog.android.pedometer;

import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

/**
 * The pedometer of developer mode (More > Personal): a foreground service that counts the steps taken since it
 * started with the step-counter sensor and shows them in its notification. PersonalFragment starts it and, when
 * switched off, broadcasts INTENT_STOP_PEDOMETER_SERVICE, on which it stops.
 */
public class StepService extends Service implements SensorEventListener {
	private static final int NOTIFICATION_ID = 4; // 1: SmartLogSyncService, 2 and 3: GlucoseBleService
	private NotificationManager mNotiManager;
	private Notification.Builder mNotiBuilder;
	private SensorManager mSensorManager;
	/**
	 * Stays -1 until the first sensor event; the counter's totals are never negative, so -1 means
	 * no baseline yet.
	 */
	private float mFirstCount = -1;

	private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// stopSelf leads to onDestroy, which releases the sensor and this receiver.
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		mNotiManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Tapping the notification opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		mNotiBuilder = new Notification.Builder(this)
				.setContentIntent(pendingIntent)
				.setContentTitle("SmartLog")
				.setContentText("0")
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_launcher);
		// From Android 8 the channel must exist before startForeground posts on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotiManager.createNotificationChannel(new NotificationChannel("pedometer", "pedometer", NotificationManager.IMPORTANCE_LOW));
			mNotiBuilder.setChannelId("pedometer");
		}
		// Android 14 requires a foreground service type; the health type fits sensor counting.
		if (Build.VERSION.SDK_INT >= 34) {
			startForeground(NOTIFICATION_ID, mNotiBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
		} else {
			startForeground(NOTIFICATION_ID, mNotiBuilder.build());
		}

		IntentFilter filter = new IntentFilter("air.SmartLog.android.INTENT_STOP_PEDOMETER_SERVICE");
		Util.registerReceiver(this, mStopReceiver, filter);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor counter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		// Without the sensor the service still runs, and the notification stays at "0".
		if (counter != null) {
			mSensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Util.log("StepService: no step counter");
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first event sets the baseline, so the count starts at 0: baseline 10520 and a later
		// 10563 show 43.
		if (mFirstCount < 0) mFirstCount = event.values[0];
		mNotiBuilder.setContentText(String.valueOf((int) (event.values[0] - mFirstCount)));
		mNotiManager.notify(NOTIFICATION_ID, mNotiBuilder.build());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mStopReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
