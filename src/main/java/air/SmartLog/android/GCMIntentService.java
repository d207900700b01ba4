/*
 * Receives GCM push messages and turns each one into either an in-app dialog or a status-bar
 * notification, and saves the registration id in preferences. runIntentInService lazily creates
 * one shared partial wake lock under LOCK, acquires it and starts this service, and onDestroy
 * releases it. onMessage drops messages while the "push_on" preference is off. Otherwise it fills
 * a PushMessage from the intent extras, trying an alternate key when the first is absent, and
 * builds the display text. It then checks whether one of the app's activities is on top, and
 * either opens PushDialogActivity or posts a notification that opens MainActivity.
 */
package air.SmartLog.android;

import air.SmartLog.android.datatypes.PushMessage;
import air.SmartLog.android.util.Util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Prefix compared with each running task's top activity class name to decide whether the app
	 * is on screen.
	 */
	private static final String PACKAGE_NAME = "air.SmartLog.android";

	// GCM
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * The class object serves as the monitor, so creating and releasing the static wake lock is
	 * serialized across all instances.
	 */
	private static final Object LOCK = GCMIntentService.class;
	/**
	 * True for a message with no glucose value; passed as an extra so the opened activity can tell
	 * a friend request from a glucose report.
	 */
	private boolean isPushReqFriend = false;

	public GCMIntentService() {
		super(GCM_SENDER_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	/**
	 * Shared by every instance and created only once, on the first runIntentInService call.
	 */
	private static PowerManager.WakeLock sWakeLock;

	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				final PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"my_wakelock");
				// Without reference counting, repeated acquire calls do not stack, so the single
				// release in onDestroy frees the lock.
				sWakeLock.setReferenceCounted(false);
			}
		}

		sWakeLock.acquire();
		// Redirects whatever intent was received to this service class before starting it.
		intent.setClassName(context, GCMIntentService.class.getName());
		// A service started with startForegroundService must call startForeground soon after,
		// which onStartCommand does.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// runIntentInService starts this service in the foreground from Android 8: it must show itself there
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("gcm_service", "gcm", NotificationManager.IMPORTANCE_MIN));
			// Id 4098 differs from the 4097 used for message notifications, so the two never
			// replace each other.
			startForeground(4098, new Notification.Builder(this, "gcm_service").setSmallIcon(R.drawable.ic_launcher).build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Util.log("GCMIntentService.onRegistered(): regId = " + registrationId);
		// Stored under "gcm_id" for other code to read.
		Util.setPreference(context,
				"gcm_id", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Util.log("GCMIntentService.onUnregistered(): regId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Util.log("GCMIntentService.onMessage(): " + intent.getExtras().toString());
		
		// Defaults to false, so messages are ignored until the preference has been set to true.
		if (!Util.getPreferenceBool(context, "push_on", false)) {
			// プッシュ通知受信をOFFにしている場合
			return;
		}
		
		PushMessage data = new PushMessage();
		// Any flag other than missing or "0" marks the value, e.g. glucose "120" with flag_ketone
		// "1" gives "120 (K)".
		if (intent.getStringExtra("flag_ketone") != null
				&& !intent.getStringExtra("flag_ketone").equals("0")) {
			data.glucose = intent.getStringExtra("glucose") + " (K)";
		} else {
			data.glucose = intent.getStringExtra("glucose");
		}

		data.from_id = intent.getStringExtra("from_id");
		if (data.from_id == null) {
			data.from_id = intent.getStringExtra("from");
		}

		data.from_name = intent.getStringExtra("from_name");
		if (data.from_name == null) {
			data.from_name = intent.getStringExtra("name");
		}

		// With no "datetime" extra, the current time in seconds is formatted through
		// Util.getDateTime.
		data.createdate = intent.getStringExtra("datetime");
		if (data.createdate == null) {
			long ts = System.currentTimeMillis() / 1000;
			data.createdate = Util.getDateTime(context, ts);
		}
		data.message = intent.getStringExtra("msg");
		if (data.message == null) {
			data.message = intent.getStringExtra("message");
		}

		String pushText;
		// A message without a glucose value is shown as a friend request, using the PUSH_ALERTMSG
		// string filled with "name(id)".
		if (data.glucose == null) {

			isPushReqFriend = true;
			pushText = context
					.getResources()
					.getString(
							R.string.PUSH_ALERTMSG,
							data.from_name + "(" + data.from_id + ")");
		} else if (data.glucose != null) {// 血糖値情報受信データ

			isPushReqFriend = false;
			// For from_name "A", from_id "12" and glucose "120 (K)", the text is "A(12)", the date
			// and "120 (K)" on three lines.
			pushText = data.from_name + "(" + data.from_id + ")" + "\n"
					+ data.createdate + "\n" + data.glucose;
		} else {

			isPushReqFriend = false;
			pushText = data.message;
		}

		// 自分のアプリが起動状態の場合は、Push受信画面でポップアップ
		// 自分のアプリが起動されていない場合は、通知バーへPUSHを表示
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks at up to 20 running tasks and stops at the first whose top activity belongs to
		// this package.
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(20);

		boolean isLaunched = false;
		for (int i = 0; i < rt.size(); i++) {

			if (rt.get(i).topActivity.getClassName().startsWith(PACKAGE_NAME)) {
				isLaunched = true;

				break;
			}
		}

		if (isLaunched) {

			Intent intent1 = new Intent(context, PushDialogActivity.class);
			intent1.putExtra("isPushReqFriend", isPushReqFriend);
			intent1.putExtra("msg", pushText);
			intent1.putExtra("fid", data.from_id);
			// NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
			// removes activities above an existing instance.
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent1);

		} else {
			String msg = pushText.toString();
			String title = context.getResources().getString(
					R.string.app_name);
			// Only the first 30 characters go into the notification text; a 45-character message
			// shows characters 0 to 29, and a shorter one is shown whole.
			String msg_disp = msg.substring(0, Math.min(30, msg.length()));

			Intent intent1 = new Intent(context, MainActivity.class);
			intent1.putExtra("isPushReqFriend", isPushReqFriend);
			intent1.putExtra("msg", pushText);
			intent1.putExtra("fid", data.from_id);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras with the newest message.
			PendingIntent pendingIntent
					= PendingIntent.getActivity(context, 0, intent1,
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(context)
					.setContentIntent(pendingIntent).setContentTitle(title)
					.setContentText(msg_disp).setNumber(0)
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis());

			// From Android 8 a notification needs a channel; recreating the same "gcm" channel id
			// on every message keeps a single channel.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = "gcm";
				NotificationChannel channel = new NotificationChannel(channelId,
						"gcm", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription("gcm notification channel");//通知チャンネルの説明
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setShowBadge(false);
				channel.setVibrationPattern(new long[] {100,100,200,200,300,300});
				channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				nm.createNotificationChannel(channel);
				builder.setChannelId(channelId);
			}
			Notification notification = builder.build();

			int defaultNotification = Notification.DEFAULT_ALL;
			// Set after build() so the legacy defaults and vibration pattern take effect on
			// versions without channels.
			notification.defaults = 0;
			notification.defaults |= defaultNotification;
			notification.vibrate = new long[] { 100, 100, 200, 200, 300, 300 };

			// リストからタップした場合にリストから消えるように ※notification.FLAG_AUTO_CANCEL
			notification.flags &= ~Notification.FLAG_INSISTENT;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			// Notificationの送信
			try {
				// A fixed id makes each new message replace the previous notification instead of
				// adding another.
				int notifyID = 4097;

				nm.notify(notifyID, notification);
				nm.wait(5000);

			} catch (Exception e) {

				// Any exception in this block is logged and not rethrown.
				Util.log(e.toString());
			}
		}
	}

	@Override
	public void onDestroy() {
		// Uses the same lock as creation, and the isHeld check skips release when the lock is null
		// or not held.
		synchronized (LOCK) {
			if (sWakeLock != null && sWakeLock.isHeld()) {
				sWakeLock.release();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Util.log("GCMIntentService.onDeletedMessages()");
	}

	@Override
	public void onError(Context context, String errorId) {
		Util.log("GCMIntentService.onError(): " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Util.log("GCMIntentService.onRecoverableError(): " + errorId);

		// The base class decides whether the registration is retried.
		return super.onRecoverableError(context, errorId);
	}
}
