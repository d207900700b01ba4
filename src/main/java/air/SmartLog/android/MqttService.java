/*
 * Foreground service that connects to an MQTT broker using the device id, access token and saved
 * cloud id from preferences, subscribes to the user's down topic, and turns incoming telemetry
 * messages into glucose records. messageArrived keeps only messages whose cmd is "telemetry" and
 * hands them to parsingResult. parsingResult converts each reading, inserts the batch into the
 * database, passes it to the app's share-and-sync step and broadcasts a refresh intent. The
 * client, options, message and topic are static and so are shared across instances. publish
 * switches the topic to the up topic and restores the down topic afterwards. init must run before
 * subscribe, publish or disconnect, because they use the client it creates.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class MqttService extends Service implements MqttCallback {
	private NotificationManager _notiManager = null;
	private Notification.Builder _notiBuilder = null;
	private PendingIntent _pendingIntent = null;
	
	/**
	 * Static connection state created by init and shared by publish, subscribe and disconnect.
	 */
	private static MemoryPersistence persistence;
	private static MqttAsyncClient Client;
	private static MqttConnectOptions connOpts;
	private static MqttMessage message;
	
	/**
	 * Connection settings assigned in onCreate before init reads them.
	 */
	private static String Broker;
	private static String Client_ID;
	private static String AccessToken;
	private static String UserName;
	private static String topic;
	
	private SmartlogApp mApp;
	private DBProc _db;

	public MqttService() {
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mApp = (SmartlogApp)getApplication();
		// The database helper is created once per service instance and used by parsingResult.
		if(_db==null) {
			_db = new DBProc(MqttService.this);
		}
		
		// Foreground notification that keeps the service alive
		_notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the ongoing notification opens MainActivity.
		_pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
		_notiBuilder = new Notification.Builder(this)
				.setContentIntent(_pendingIntent)
				.setContentTitle("SmartLog")
				.setOngoing(true)
				.setNumber(0)
				.setWhen(0)
				.setSmallIcon(R.drawable.ic_launcher);
		// Notification channel required from API 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 the builder must name an existing channel, so a low-importance channel
			// is registered before the notification is built.
			String CHANNEL_ID = "mqtt";
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "mqtt", NotificationManager.IMPORTANCE_LOW);
			mChannel.setDescription("mqtt notification channel");
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			_notiManager.createNotificationChannel(mChannel);
			_notiBuilder.setChannelId(CHANNEL_ID);
		}
		Notification notification = _notiBuilder
				.setPriority(Notification.PRIORITY_MIN)
				.build();
		// The notification id passed to startForeground must not be zero; id 1 identifies this
		// ongoing notification.
		startForeground(1, notification);
        
		// Set Property
    	Broker = "tcp://10.0.1.16:1883";
	    try {
	    	// The topic becomes s1/user/<cloud_auto_save_id>/down, for example "s1/user/abc/down"
	    	// for id "abc"; subscribe runs only when init reports no MqttException.
	    	Client_ID = Util.getPreference(this, "device_uuid");
	    	AccessToken = Util.getPreference(this, "access_token");
	    	UserName = Util.getPreference(this, "cloud_auto_save_id");
	    	topic = "s1/user/" + Util.getPreference(this, "cloud_auto_save_id") + "/down";
	    	
			if (init(topic))
				subscribe(0);
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	// Init client and connect
	public boolean init(String topic) {
		// Creates an async client with in-memory persistence, registers this service for
		// callbacks, and starts a clean-session connect that uses the access token as the user
		// name. The return value is false only when setup throws MqttException.
		MqttService.topic = topic;
		boolean flag = true;
		
		persistence = new MemoryPersistence();
		try {
			Client = new MqttAsyncClient(Broker, Client_ID, persistence);
			Client.setCallback(this);
			
			connOpts = new MqttConnectOptions();
			connOpts.setUserName(AccessToken);
			connOpts.setCleanSession(true);
			Client.connect(connOpts);
			message = new MqttMessage();
			
		} catch (MqttException e) {
			flag = false;
			e.printStackTrace();
		}

		try
		{
			// The connect call is asynchronous, so this pause gives it time to finish before the
			// caller subscribes.
			Thread.sleep(2000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * Disconnects before closing, because the client must be disconnected before close releases
	 * its resources.
	 */
	public void disconnect() {
		try {
			Client.disconnect();
			Client.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the text as the payload of the shared message object on the up topic. The finally
	 * block restores the down topic even when publishing throws, so getTopic and later subscribe
	 * calls still see it.
	 */
	public void publish(String text, int qos) {
		topic = "s1/user/" + UserName + "/up";
			
		message.setQos(qos);
		message.setPayload(text.getBytes());

		try {
			Client.publish(topic, message);
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		} finally {
			topic = "s1/user/" + UserName + "/down";
		}
	}

	public void subscribe(int qos) {
		try {
			Client.subscribe(topic, qos);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	public String getTopic() {
		return topic;
	}

	// MQTT Callback
	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// The payload is decoded as UTF-8. JSON without a cmd field, or a payload that is not
		// JSON, is only logged by the catch; any other cmd is ignored.
		String msg = new String(message.getPayload(), "UTF-8");
		try {
			JSONObject obj = new JSONObject(msg);
			String cmd = obj.getString("cmd");
			if (cmd.equals("telemetry")) {
				parsingResult(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Message arrived : " + new String(message.getPayload(), "UTF-8"));
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Prints only the nested cause of the lost connection.
		System.out.println("Lost Connection." + cause.getCause());
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		System.out.println("Message with " + token + " delivered.");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it runs only as a started service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and reconnects.
		return Service.START_STICKY;
	}

	/**
	 * Expects a data array whose items each hold a glucose object; an empty array returns before
	 * the database is touched.
	 */
	private void parsingResult(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			JSONArray jdata = json.getJSONArray("data");
			if (jdata == null || jdata.length() <= 0)
				return;

			ArrayList<GlucoseDataEx> glist = new ArrayList<GlucoseDataEx>();
			for (int i = 0; i < jdata.length(); i++) {
				GlucoseDataEx g = new GlucoseDataEx();
				
				JSONObject glucose = jdata.getJSONObject(i);
				// A reading missing any required field (measurement_date_time, device_name, cs,
				// high_low or nomark) throws, and the continue drops only that item.
				try {
					JSONObject btinfo = glucose.getJSONObject("glucose");
					if (btinfo != null) {

						g._createdate = Util.getTimeMillis(btinfo.getString("measurement_date_time"), "yyyy-MM-dd'T'HH:mm:ssZ");
						
						// The raw timestamp string is also kept unchanged, next to the parsed
						// milliseconds.
						g._createdate_iso8601 = btinfo.getString("measurement_date_time");
						try {
							// 단위 보정
							Double value = btinfo.getDouble("value");
							// mmol/L values are converted to mg/dL by multiplying by 18.016, so
							// 5.5 becomes 99.088; other units are stored as given, and a missing
							// value or unit leaves the field at its default.
							if(btinfo.getString("unit").equalsIgnoreCase("mmol/L"))
								g._glucose_data = value * 18.016d;
							else
								g._glucose_data = value;
						} catch(Exception e) {
						}

						g._device_id = btinfo.getString("device_name");
						
						if (btinfo.getString("cs").equalsIgnoreCase("cs"))
							g._flag_cs = 1;
						
						// "hyper" sets 1 and "hypo" sets -1; any other text leaves the default.
						if (btinfo.getString("high_low").equalsIgnoreCase("hyper"))
							g._flag_hilow = 1;
						else if (btinfo.getString("high_low").equalsIgnoreCase("hypo"))
							g._flag_hilow = -1;
						
						if (btinfo.getString("nomark").equalsIgnoreCase("nomark"))
							g._flag_nomark = 1;

						// 식사 플래그
						try {
							// A missing meal field is tolerated. "bm" gives -1 and "am" gives 1,
							// while "fasting" sets the separate fasting flag.
							String flag = btinfo.getString("meal");
							switch(flag) {
								case "bm":
									// 식전
									g._flag_meal = -1;
									break;
								case "am":
									// 식후
									g._flag_meal = 1;
									break;
								case "fasting":
									// 공복
									g._flag_fasting = 1;
									break;
							}
						} catch(Exception e) {
							e.getMessage();
						}
						
						// Set Event : Meal, Insulin
						g._event = mApp.checkTimeSetting(g._createdate, g._flag_meal, g._flag_fasting);
					}
				} catch (Exception e) {
					e.getMessage();
					continue;
				}
				
				glist.add(g);
			}

			// Only a non-empty batch is saved, shared and announced; screens listening for the
			// refresh action can then reload.
			if (glist.size() > 0) {
				_db.insertList(glist);
				
				// 공유데이터 전송
				ArrayList<GlucoseData> list = new ArrayList<GlucoseData>(glist);
				mApp.shareAndSyncList(list, false);
				
				Intent intent = new Intent("air.SmartLog.android.share.Refresh");
				mApp.sendBroadcast(intent);
			}
			
		} catch (Exception e) {
			e.getMessage();
		}
	}
}
