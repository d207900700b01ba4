/*
 * Downloads stored glucose records from a meter over GATT. The meter is either the one whose
 * address arrives with the start intent or, while the "ble_service_on" preference is set, the
 * first registered meter that a low-power background scan finds. Each connection walks a chain of
 * requests driven by nextStep, each started from the callback of the previous one: serial number,
 * clock write, notification and indication setup, then a Record Access Control Point request.
 * Measurement and context notifications fill three maps keyed by sequence number until the RACP
 * response triggers onDownloaded, which stores and forwards the records and disconnects. A
 * disconnect closes mGatt and restarts scanning when allowed.
 */
package air.SmartLog.android.ble;

import air.SmartLog.android.DownloadResultActivity;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.more.AccessoryFragment;
import air.SmartLog.android.more.AccessoryListFragment;
import air.SmartLog.android.util.Const;
import air.SmartLog.android.util.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Downloads the results of Bluetooth glucose meters over the standard Glucose Profile: the meter the scanner
 * picked, or (with "Background running" on) any registered meter that shows up. New records are stored and
 * handed to DownloadResultActivity.
 */
public class GlucoseBleService extends Service {
	/** MainActivity is on screen: results are shown at once, else announced by a notification */
	public static boolean _isActivityForeground = false;

	/**
	 * Carries the meter address in the start intent, and the address or toast text in the
	 * broadcasts mReceiver handles.
	 */
	public static final String EXTRA_DATA = "air.SmartLog.android.ble.BLE_EXTRA_DATA";
	private static final String EXTRA_PRODUCT_ID = "air.SmartLog.android.ble.BLE_PRODUCT_ID";
	private static final String INTENT_START_BLE_SERVICE = "air.SmartLog.android.INTENT_START_BLE_SERVICE";
	private static final String INTENT_UNPAIR_DEVICE = "air.SmartLog.android.INTENT_UNPAIR_DEVICE";
	private static final String INTENT_DEVICE_REGISTERED = "air.SmartLog.android.INTENT_DEVICE_REGISTERED";
	private static final String INTENT_DEVICE_REGISTERED_BY_ACTIVITY = "air.SmartLog.android.INTENT_DEVICE_REGISTERED_BY_ACTIVITY";

	private static final UUID GLUCOSE_SERVICE = Const.BLE_SERVICE_CUSTOM_TIME_MC;
	/**
	 * The other UUIDs are 16-bit Bluetooth assigned numbers, expanded to full UUIDs by uuid16.
	 */
	private static final UUID GLUCOSE_MEASUREMENT = uuid16(0x2A18);
	private static final UUID GLUCOSE_CONTEXT = uuid16(0x2A34);
	private static final UUID RECORD_ACCESS_CONTROL_POINT = uuid16(0x2A52);
	private static final UUID DEVICE_INFORMATION = uuid16(0x180A);
	private static final UUID SERIAL_NUMBER = uuid16(0x2A25);
	private static final UUID CURRENT_TIME_SERVICE = uuid16(0x1805);
	private static final UUID CURRENT_TIME = uuid16(0x2A2B);
	private static final UUID CLIENT_CONFIG = uuid16(0x2902);

	/**
	 * Id 2 is the ongoing foreground notification and id 3 the download result; StepService uses
	 * 4.
	 */
	private static final int NOTIFICATION_SERVICE_ID = 2;
	private static final int NOTIFICATION_RESULT_ID = 3;

	private SmartlogApp mApp;
	private DBProc mDb;
	private BluetoothAdapter mAdapter;
	private NotificationManager mNotiManager;
	private boolean mScanning;

	/**
	 * The one open connection, or null; close clears it, and startScan and the scan callback only
	 * act while it is null.
	 */
	private BluetoothGatt mGatt;
	/**
	 * Index of the next request in nextStep's chain; reset to 0 on each connect.
	 */
	private int mStep;
	/**
	 * Serial number read in step 0, or the device address when none can be read; it tags the
	 * records and picks the last stored sequence number.
	 */
	private String mSerial;
	/**
	 * Records by sequence number in arrival order; mRecordFlags holds their flag bits and mMeals
	 * the meal codes from context notifications, and connect clears all three.
	 */
	private final LinkedHashMap<Integer, GlucoseData> mRecords = new LinkedHashMap<Integer, GlucoseData>();
	private final HashMap<Integer, Integer> mRecordFlags = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> mMeals = new HashMap<Integer, Integer>();

	/**
	 * Places the 16-bit id in the Bluetooth base UUID, e.g. 0x2A18 gives
	 * 00002a18-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid16(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (SmartlogApp) getApplication();
		mDb = mApp.getDatabase();
		// getAdapter() is null on a device without Bluetooth; onStartCommand, unpair and startScan
		// check for it.
		mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_START_BLE_SERVICE);
		filter.addAction(INTENT_UNPAIR_DEVICE);
		filter.addAction(INTENT_DEVICE_REGISTERED);
		filter.addAction(INTENT_DEVICE_REGISTERED_BY_ACTIVITY);
		// Registered on the application context, so onDestroy unregisters it there too.
		Util.registerReceiver(getApplicationContext(), mReceiver, filter);

		mNotiManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// From Android 8 every notification needs a channel; notification() puts them on this
		// "ble" one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("ble", "Bluetooth meter", NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			mNotiManager.createNotificationChannel(channel);
		}
	}

	/** With a meter address (from the scanner): download that meter. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a restart under START_STICKY the intent is null, and only the background mode
		// resumes.
		String address = intent != null ? intent.getStringExtra(EXTRA_DATA) : null;
		if (address != null && mAdapter != null) {
			// A running background scan is stopped so its callback cannot open a second
			// connection.
			stopScan();
			connect(mAdapter.getRemoteDevice(address));
		}
		runInBackground();
		return START_STICKY;
	}

	/** "Background running" on: stay in the foreground and wait for the registered meters. */
	private void runInBackground() {
		// Without the preference the service neither goes foreground nor scans.
		if (Util.getPreferenceInt(this, "ble_service_on", 0) == 0) return;
		Notification notification = notification(new Intent(this, MainActivity.class), getString(R.string.bluetooth)).setOngoing(true).build();
		// Android 14 requires a foreground service type; connected-device matches the Bluetooth
		// use.
		if (Build.VERSION.SDK_INT >= 34) {
			startForeground(NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		} else {
			startForeground(NOTIFICATION_SERVICE_ID, notification);
		}
		startScan();
	}

	@Override
	public void onDestroy() {
		stopScan();
		close();
		try {
			getApplicationContext().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Util.log(e.getMessage());
		}
		super.onDestroy();
	}

	private Notification.Builder notification(Intent intent, String text) {
		// FLAG_UPDATE_CURRENT with request code 0 makes each call refresh the extras of the one
		// PendingIntent for the same target activity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this)
				.setContentIntent(pi)
				.setContentTitle("SmartLog")
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("ble");
		}
		return builder;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The address for unpair, or the toast text for the registration actions.
			String data = intent.getStringExtra(EXTRA_DATA);
			switch (intent.getAction()) {
			case INTENT_START_BLE_SERVICE:
				runInBackground();
				break;
			case INTENT_UNPAIR_DEVICE:
				unpair(data);
				break;
			case INTENT_DEVICE_REGISTERED:
				if (data != null) Util.showToast(context, data);
				break;
			case INTENT_DEVICE_REGISTERED_BY_ACTIVITY:
				// DownloadResultActivity cannot switch MainActivity's screens itself
				MainActivity main = mApp.getMainActivity();
				if (main == null) break;
				// Without a product id the accessory list of the current product opens; with one,
				// the accessory screen opens and the text is shown.
				if (intent.getStringExtra(EXTRA_PRODUCT_ID) == null) {
					main.switchAccessoryList(AccessoryListFragment.newInstance(mApp.getProductType(), mApp.getSerial()));
				} else {
					main.switchAccessoryList(new AccessoryFragment());
					if (data != null) Util.showToast(context, data);
				}
				break;
			}
		}
	};

	/** The meter was deleted from the accessories: drop the connection and the pairing. */
	private void unpair(String address) {
		if (address == null || mAdapter == null) return;
		// The connection is closed first when the removed meter is the one connected.
		if (mGatt != null && address.equals(mGatt.getDevice().getAddress())) {
			close();
		}
		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		try {
			// removeBond is hidden API of BluetoothDevice, so it is reached by reflection; a
			// failure is only logged.
			device.getClass().getMethod("removeBond").invoke(device);
		} catch (Exception e) {
			Util.log("removeBond: " + e);
		}
	}

	// ---------------------------------------------------------------- background: wait for a registered meter

	private void startScan() {
		// No scan while one already runs or a meter is connected, nor with Bluetooth missing or
		// off.
		if (mScanning || mGatt != null || mAdapter == null || !mAdapter.isEnabled()) return;
		if (Util.getPreferenceInt(this, "ble_service_on", 0) == 0) return;
		BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
		if (scanner == null) return;
		// Only advertisers of GLUCOSE_SERVICE are reported; low-power mode trades detection speed
		// for battery.
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(GLUCOSE_SERVICE)).build();
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
		mScanning = true;
		scanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
	}

	private void stopScan() {
		if (!mScanning) return;
		mScanning = false;
		try {
			// The scanner may be null once Bluetooth was turned off; the resulting exception is
			// only logged.
			mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		} catch (Exception e) {
			Util.log(e.getMessage());
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (Util.getPreferenceInt(GlucoseBleService.this, "ble_service_on", 0) == 0) {
				// "Background running" was turned off
				stopScan();
				// stopForeground(true) also removes the ongoing notification.
				stopForeground(true);
			} else if (mGatt == null && mDb.isDeviceExist(result.getDevice().getAddress())) {
				// Only meters registered in the database are connected; any other advertiser
				// leaves the scan running.
				stopScan();
				connect(result.getDevice());
			}
		}
	};

	// ---------------------------------------------------------------- Glucose Profile

	private void connect(BluetoothDevice device) {
		// Any previous connection is closed and the per-connection state reset before the new one
		// opens.
		close();
		mStep = 0;
		mSerial = null;
		mRecords.clear();
		mRecordFlags.clear();
		mMeals.clear();
		// With autoConnect false this is a direct connection attempt; the chain begins in
		// onConnectionStateChange.
		mGatt = device.connectGatt(this, false, mGattCallback);
	}

	private void close() {
		if (mGatt != null) {
			// mGatt is cleared before disconnect, so the state callback that follows comes from a
			// BluetoothGatt that is no longer mGatt and is dropped.
			BluetoothGatt gatt = mGatt;
			mGatt = null;
			gatt.disconnect();
			gatt.close();
		}
	}

	private void fail(BluetoothGatt gatt, int status, int resId) {
		// An authentication or encryption error on a bonded meter gets its own message; callers
		// passing GATT_SUCCESS keep their resId.
		if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
				&& gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			resId = R.string.ERROR_AUTH_ERROR_WHILE_BONDED;
		}
		Util.showToast(this, resId);
		// Only disconnects; the disconnected callback then closes the connection and resumes
		// scanning.
		gatt.disconnect();
	}

	private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
		// Reads mGatt, so it may only be used while a connection is open.
		BluetoothGattService s = mGatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/**
	 * One GATT request at a time, each started when the previous one has answered: serial number, time
	 * sync, notifications of measurement and context, indications of the RACP, then the RACP request.
	 */
	private void nextStep() {
		BluetoothGattCharacteristic c;
		// Post-increment: each call runs one step and arms the next; a step that cannot run calls
		// nextStep at once, and calls after step 5 do nothing.
		switch (mStep++) {
		case 0:
			c = characteristic(DEVICE_INFORMATION, SERIAL_NUMBER);
			// Without a readable serial number the address stands in; otherwise
			// onCharacteristicRead continues the chain.
			if (c == null || !mGatt.readCharacteristic(c)) onSerialNumber(mGatt.getDevice().getAddress());
			break;
		case 1:
			c = characteristic(CURRENT_TIME_SERVICE, CURRENT_TIME);
			// The clock is set only when the meter allows writes; onCharacteristicWrite moves on
			// whatever the status.
			if (c == null || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
				nextStep();
			} else {
				c.setValue(currentTime());
				if (!mGatt.writeCharacteristic(c)) nextStep();
			}
			break;
		case 2:
			enableNotification(characteristic(GLUCOSE_SERVICE, GLUCOSE_MEASUREMENT), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			break;
		case 3:
			enableNotification(characteristic(GLUCOSE_SERVICE, GLUCOSE_CONTEXT), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			break;
		case 4:
			enableNotification(characteristic(GLUCOSE_SERVICE, RECORD_ACCESS_CONTROL_POINT), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			break;
		case 5:
			// report the records after the last one stored, or all of them
			int last = mDb.getLastSequence(mSerial);
			c = characteristic(GLUCOSE_SERVICE, RECORD_ACCESS_CONTROL_POINT);
			// Op code 1 reports stored records; operator 3 with filter type 1 asks for sequence
			// numbers from the little-endian value on, e.g. last 300 gives {1,3,1,0x2D,0x01};
			// otherwise operator 1 asks for all. The records arrive as notifications, then the
			// answer as an RACP indication.
			c.setValue(last > 0 ? new byte[] {1, 3, 1, (byte) (last + 1), (byte) ((last + 1) >> 8)} : new byte[] {1, 1});
			if (!mGatt.writeCharacteristic(c)) fail(mGatt, BluetoothGatt.GATT_SUCCESS, R.string.ERROR_WRITE_CHARACTERISTIC);
			break;
		}
	}

	private void enableNotification(BluetoothGattCharacteristic c, byte[] value) {
		// A missing characteristic or configuration descriptor skips the step, which makes the
		// context characteristic optional.
		BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
		if (d == null) {
			nextStep();
			return;
		}
		// Local delivery is switched on first; the descriptor write tells the meter, and
		// onDescriptorWrite continues the chain.
		mGatt.setCharacteristicNotification(c, true);
		d.setValue(value);
		if (!mGatt.writeDescriptor(d)) fail(mGatt, BluetoothGatt.GATT_SUCCESS, R.string.ERROR_WRITE_DESCRIPTOR);
	}

	/** Registers the meter (type "gl", with its address) under its serial number. */
	private void onSerialNumber(String serial) {
		mSerial = serial;
		mApp.setProductType("gl");
		// If availDevice refuses the meter, the app's serial is cleared and the connection ends.
		if (!mDb.availDevice(serial, "gl", mGatt.getDevice().getAddress())) {
			mApp.setSerial(null);
			fail(mGatt, BluetoothGatt.GATT_SUCCESS, R.string.fail_device_registration);
			return;
		}
		mApp.setSerial(serial);
		nextStep();
	}

	/** Current Time: the phone's local time, or UTC when "BLE UTC time-sync" is on */
	private byte[] currentTime() {
		// The same zone onMeasurement uses to read meter times, so writing and reading agree.
		Calendar cal = Calendar.getInstance(meterTimeZone());
		int year = cal.get(Calendar.YEAR);
		// Calendar counts Sunday as 1, while Current Time wants Monday 1 to Sunday 7: Sunday gives
		// (1+5)%7+1 = 7, Monday (2+5)%7+1 = 1.
		int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Year little-endian, month 1-12, day, hour, minute, second, day of week, fractions 0,
		// then adjust reason 1, a manual time update.
		return new byte[] {(byte) year, (byte) (year >> 8), (byte) (cal.get(Calendar.MONTH) + 1), (byte) cal.get(Calendar.DAY_OF_MONTH),
				(byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND), (byte) dayOfWeek, 0, 1};
	}

	private TimeZone meterTimeZone() {
		return Util.getPreferenceBool(this, "PREF_IS_BLE_TIMESYNC_UTC_TZ", false) ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
	}

	private static int uint16(byte[] v, int i) {
		// Little-endian unsigned 16-bit value; each byte is masked to drop sign extension.
		return (v[i] & 0xFF) | ((v[i + 1] & 0xFF) << 8);
	}

	/** IEEE-11073 16-bit SFLOAT: 12-bit mantissa, 4-bit exponent */
	private static double sfloat(byte[] v, int i) {
		int raw = uint16(v, i);
		// Both fields are two's complement: raw 0xB05A gives mantissa 90 and exponent 11 - 16 =
		// -5, so 0.0009.
		int mantissa = (raw & 0x0800) != 0 ? (raw & 0x0FFF) - 0x1000 : raw & 0x0FFF;
		int exponent = (raw & 0x8000) != 0 ? (raw >> 12) - 0x10 : raw >> 12;
		return mantissa * Math.pow(10, exponent);
	}

	/** Glucose Measurement: a record, in mg/dL; control solution and Hi/Lo become the meter flags of checkExtGlucoseData */
	private void onMeasurement(byte[] v) {
		// Flags, sequence number and base time (year in 2 bytes, month, day, hour, minute, second)
		// take bytes 0-9; optional fields follow from index 10.
		int flags = v[0];
		int seq = uint16(v, 1);
		Calendar cal = Calendar.getInstance(meterTimeZone());
		// clear() also zeroes the milliseconds, so equal meter times give equal seconds.
		cal.clear();
		// Calendar months are 0-based, hence v[5] - 1.
		cal.set(uint16(v, 3), v[5] - 1, v[6], v[7], v[8], v[9]);
		int i = 10;
		int offset = 0;
		if ((flags & 0x01) != 0) {
			// The time offset is in signed minutes, and the cast keeps negative offsets; e.g. 540
			// adds 32400 seconds to the base time.
			offset = (short) uint16(v, i);
			i += 2;
		}
		GlucoseData gd = new GlucoseData();
		gd._device_id = mSerial;
		gd._seq_number = seq;
		gd._manual = "N";
		gd._timeoffset_time = offset;
		gd._createdate = cal.getTimeInMillis() / 1000 + offset * 60;
		gd._createdate_iso8601 = Util.getCloudDate(gd._createdate);
		int ext = 0;
		if ((flags & 0x02) != 0) {
			double value = sfloat(v, i);
			// SFLOAT is kg/L, or mol/L with flag 0x04: 0.0009 kg/L * 100000 = 90 mg/dL, while
			// mol/L becomes mmol/L and then goes through UNIT.GLUCOSE_CONV.
			gd._glucose_data = (flags & 0x04) != 0 ? value * 1000 * UNIT.GLUCOSE_CONV : value * 100000;
			// The byte after the value holds the sample type in its low nibble.
			if ((v[i + 2] & 0x0F) == 10) ext |= 1;		// control solution
			i += 3;
		}
		if ((flags & 0x08) != 0) {
			int status = uint16(v, i);
			if ((status & 0x20) != 0) ext |= 8;		// higher than the meter can measure
			if ((status & 0x40) != 0) ext |= 4;		// lower
		}
		// A repeated sequence number replaces the earlier record but keeps its place.
		mRecords.put(seq, gd);
		mRecordFlags.put(seq, ext);
	}

	/** Glucose Measurement Context: the meal of a record (1 before, 2 after a meal, 3 fasting, 4 casual, 5 bedtime) */
	private void onContext(byte[] v) {
		int flags = v[0];
		// The meal follows flags, the sequence number, the extended-flags byte (0x80) and the
		// carbohydrate id plus amount (0x01, 3 bytes); e.g. flags 0x03 put it at index 6.
		int i = 3;
		if ((flags & 0x80) != 0) i += 1;
		if ((flags & 0x01) != 0) i += 3;
		// Keyed by sequence number so onDownloaded can join it to its measurement.
		if ((flags & 0x02) != 0) mMeals.put(uint16(v, 1), v[i] & 0xFF);
	}

	/** RACP response: 0x06, 0x00, request op code, response code */
	private void onRacp(BluetoothGatt gatt, byte[] v) {
		// Only response-code indications (op code 6) of at least four bytes are handled.
		if (v.length < 4 || v[0] != 6) return;
		switch (v[3]) {
		case 1:		// success
		case 6:		// no records found
			// The meter sends the records before this response, so all of them are in the maps by
			// now.
			onDownloaded();
			gatt.disconnect();
			break;
		// Op code, operator or operand not supported.
		case 2:
		case 4:
		case 9:
			fail(gatt, BluetoothGatt.GATT_SUCCESS, R.string.gls_operation_not_supported);
			break;
		default:
			fail(gatt, BluetoothGatt.GATT_SUCCESS, R.string.gls_operation_failed);
			break;
		}
	}

	/**
	 * Flags (the meal from the meter, else the default flag of the Bluetooth settings), stores the records and
	 * hands them to DownloadResultActivity.
	 */
	private void onDownloaded() {
		// Meal code for records without context; any value but 1-3 gives the no-mark bit.
		int defaultFlag = Util.getPreferenceInt(this, "ble_meter_default_flag", 0);
		ArrayList<GlucoseData> list = new ArrayList<GlucoseData>();
		for (GlucoseData gd : mRecords.values()) {
			// Every record has an entry here, put in together with it by onMeasurement.
			int ext = mRecordFlags.get(gd._seq_number);
			Integer meal = mMeals.get(gd._seq_number);
			switch (meal != null ? meal : defaultFlag) {
			case 1: break;					// before a meal
			case 2: ext |= 2; break;		// after a meal
			case 3: ext |= 16; break;		// fasting
			default: ext |= 32; break;		// no mark
			}
			mApp.checkExtGlucoseData(gd, ext, true);
			list.add(gd);
		}

		ArrayList<GlucoseData> inserted = new ArrayList<GlucoseData>();
		// The inserts run in one transaction, and only records the insert reports as added (>0) go
		// on to sharing; if the database cannot be opened nothing is stored.
		SQLiteDatabase db = mDb.openDatabase();
		if (db != null) {
			try {
				mDb.beginTransaction(db);
				for (GlucoseData gd : list) {
					if (mDb.insert(db, gd) > 0) inserted.add(gd);
				}
				mDb.setTransactionSuccessful(db);
			} finally {
				mDb.endTransaction(db);
				mDb.closeDatabase(db);
			}
		}
		// Time of this sync, in seconds.
		Util.setPreference(this, "last_sync", System.currentTimeMillis() / 1000);
		// Samsung Health gets them when the user saves the result screen
		mApp.shareAndSyncList(inserted, true, false);

		// The result screen gets every downloaded record, not only the newly stored ones, plus the
		// last of them.
		mApp.setDownloadDataList(list, list.isEmpty() ? null : list.get(list.size() - 1));
		Intent intent = new Intent(this, DownloadResultActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// On screen, the result opens at once; in the background, a notification opens it on tap,
		// and only when records came.
		if (_isActivityForeground) {
			startActivity(intent);
		} else if (!list.isEmpty()) {
			mNotiManager.notify(NOTIFICATION_RESULT_ID,
					notification(intent, getString(R.string.downloaded_glucose_data, list.size())).setAutoCancel(true).build());
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Callbacks of a connection already closed are ignored.
			if (gatt != mGatt) return;
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				// The request chain starts once discovery succeeds.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect, planned or not, closes and scans again; only an abnormal status
				// is reported.
				if (status != BluetoothGatt.GATT_SUCCESS) Util.showToast(GlucoseBleService.this, R.string.ERROR_CONNECTION_STATE_CHANGE);
				close();
				startScan();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Measurement and RACP are required; the other characteristics are optional.
			if (status != BluetoothGatt.GATT_SUCCESS || characteristic(GLUCOSE_SERVICE, GLUCOSE_MEASUREMENT) == null
					|| characteristic(GLUCOSE_SERVICE, RECORD_ACCESS_CONTROL_POINT) == null) {
				fail(gatt, status, R.string.ERROR_DISCOVERY_SERVICE);
				return;
			}
			nextStep();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			// Only step 0 reads, so every read answer is the serial number.
			if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
				fail(gatt, status, R.string.MeterErrorMessage_03);
			} else {
				onSerialNumber(new String(value, StandardCharsets.UTF_8).trim());
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Before Android 13 the stack calls this form; it passes on the characteristic's
			// cached value.
			onCharacteristicRead(gatt, c, c.getValue(), status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (CURRENT_TIME.equals(c.getUuid())) {
				nextStep();		// a meter that keeps its own clock still gives its records
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				// Any other write is the RACP request; its success needs nothing here, since the
				// answer comes by indication.
				fail(gatt, status, R.string.ERROR_WRITE_CHARACTERISTIC);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			// Each successful configuration write moves the chain to its next step.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				fail(gatt, status, R.string.ERROR_WRITE_DESCRIPTOR);
			} else {
				nextStep();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
			if (GLUCOSE_MEASUREMENT.equals(c.getUuid())) {
				onMeasurement(value);
			} else if (GLUCOSE_CONTEXT.equals(c.getUuid())) {
				onContext(value);
			} else if (RECORD_ACCESS_CONTROL_POINT.equals(c.getUuid())) {
				onRacp(gatt, value);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// Before Android 13 the stack calls this form; it passes on the characteristic's
			// cached value.
			onCharacteristicChanged(gatt, c, c.getValue());
		}
	};
}
