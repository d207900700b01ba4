/*
 * Receives Firebase push messages and shows each one either as a dialog inside the running app or
 * as a system notification. onMessageReceived returns at once when the "push_on" preference is
 * off. Otherwise it fills a PushMessage from the data map, accepting alternate keys for the sender
 * ID, name and message. A missing glucose value marks the message as a friend request; otherwise
 * the text lists sender, time and glucose. If a running task's top activity belongs to the
 * package, PushDialogActivity opens; otherwise a notification that opens MainActivity is posted.
 */
package air.SmartLog.android;

import air.SmartLog.android.datatypes.PushMessage;
import air.SmartLog.android.util.Util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

	private static final String PACKAGE_NAME = "air.SmartLog.android";
	/**
	 * Set for each message before it is put into the launch intent.
	 */
	private boolean isPushReqFriend = false;

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// The new token is only logged here.
		Log.d("NEW_TOKEN",token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Util.log("FCM Message " + remoteMessage.toString());
		
		if (!Util.getPreferenceBool(getApplicationContext(), "push_on", false)) {
			// プッシュ通知受信をOFFにしている場合
			return;
		}
		
		PushMessage data = new PushMessage();
		Map<String, String> dataMap = remoteMessage.getData();
		
		// Any flag_ketone value other than "0" adds " (K)" after the glucose text.
		if (dataMap.get("flag_ketone") != null && !dataMap.get("flag_ketone").equals("0")) {
			data.glucose = dataMap.get("glucose") + " (K)";
		}else{
			data.glucose = dataMap.get("glucose");
		}
		data.from_id = dataMap.get("from_id");
		if (data.from_id == null) {
			data.from_id = dataMap.get("from");
		}
		data.from_name = dataMap.get("from_name");
		if (data.from_name == null) {
			data.from_name = dataMap.get("name");
		}
		String dt = dataMap.get("datetime");
		// With no datetime, the current time in seconds is formatted by Util.getDateTime and then
		// parsed below like a received value.
		if (dt == null) {
			long ts = System.currentTimeMillis() / 1000;
			dt = Util.getDateTime(getApplicationContext(), ts);
		}
		long msec;
		// A "T" in the string selects the pattern with a zone offset; otherwise the plain local
		// pattern is used.
		if (dt.contains("T")) {
			msec = Util.getTimeMillis(dt, "yyyy-MM-dd'T'HH:mm:ssZ");
		} else {
			msec = Util.getTimeMillis(dt, "yyyy-MM-dd HH:mm:ss");
		}
		// The result is multiplied by 1000 before formatting, so it is used as seconds; for
		// example, 1,000 becomes 1,000,000 milliseconds.
		msec *= 1000;
		// Gives the date, an AM/PM marker and 12-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a hh:mm");
		data.createdate = sdf.format(msec);
		data.message = dataMap.get("msg");
		if (data.message == null) {
			data.message = dataMap.get("message");
		}

		String pushText;
		// No glucose value means a friend request, worded through PUSH_ALERTMSG with "name(id)".
		if (data.glucose == null) {

			isPushReqFriend = true;
			pushText = getApplicationContext()
					.getResources()
					.getString(
							R.string.PUSH_ALERTMSG,
							data.from_name + "(" + data.from_id + ")");
		} else if (data.glucose != null) {// 血糖値情報受信データ

			isPushReqFriend = false;
			pushText = data.from_name + "(" + data.from_id + ")" + "\n"
					+ data.createdate + "\n" + data.glucose;
		} else {

			isPushReqFriend = false;
			pushText = data.message;
		}
		// 自分のアプリが起動状態の場合は、Push受信画面でポップアップ
		// 自分のアプリが起動されていない場合は、通知バーへPUSHを表示
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks at up to 20 running tasks; the app counts as launched if any top activity's class
		// name starts with the package name.
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(20);

		boolean isLaunched = false;
		for (int i = 0; i < rt.size(); i++) {

			if (rt.get(i).topActivity.getClassName().startsWith(PACKAGE_NAME)) {
				isLaunched = true;

				break;
			}
		}

		if (isLaunched) {
			Intent intent = new Intent(getApplicationContext(),
					PushDialogActivity.class);
			intent.putExtra("isPushReqFriend", isPushReqFriend);
			intent.putExtra("msg", pushText);
			intent.putExtra("fid", data.from_id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getApplicationContext().startActivity(intent);
		} else {
			String title = getApplicationContext().getResources().getString(
					R.string.app_name);
			String msg_disp = "";
			String[] spl = pushText.split("\n");
			// Single-line text is cut to 50 characters. Multi-line text drops the first line (the
			// sender) and keeps the rest; for example, "Name(id)\ntime\n120" shows "time\n120".
			msg_disp = pushText.substring(0, Math.min(50, pushText.length()));
			if (spl.length > 1) {
				msg_disp = "";
				for (int i=1; i<spl.length; i++) {
					msg_disp += spl[i];
					if (i != (spl.length-1)) {
						msg_disp += "\n";
					}
				}
			}

			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			intent.putExtra("isPushReqFriend", isPushReqFriend);
			intent.putExtra("msg", pushText);
			intent.putExtra("fid", data.from_id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means a later message replaces the extras of
			// the earlier pending intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager nm = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(getApplicationContext())
					.setContentIntent(pendingIntent).setContentTitle(title)
					.setContentText(msg_disp).setNumber(0)
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis());

			// Android 8.0 and later need a channel, so the "gcm" channel is created and assigned
			// to the builder.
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

			// Resets the defaults to DEFAULT_ALL, clears the insistent flag, and adds auto-cancel
			// and ongoing.
			int defaultNotification = Notification.DEFAULT_ALL;
			notification.defaults = 0;
			notification.defaults |= defaultNotification;
			notification.vibrate = new long[] {100,100,200,200,300,300};
			notification.flags &= ~Notification.FLAG_INSISTENT;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			// Notificationの送信
			try {
				// The fixed ID makes each new notification replace the previous one; any exception
				// while posting or waiting is only logged.
				int notifyID = 4097;
				nm.notify(notifyID, notification);
				nm.wait(5000);
			} catch (Exception e) {
				Util.log(e.toString());
			}
		}
	}
}
