/*
 * Plays a Bluetooth glucose meter against the app with Robolectric's Bluetooth shadows. A bonded
 * meter advertises the Glucose service and the scanner lists it. Picking it starts
 * GlucoseBleService, and the test then answers as the meter over GATT with stored records and a
 * record-access response. The records are checked on the result screen and in the database, and a
 * broadcast checks that unpairing removes the bond.
 */
package air.SmartLog.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.DownloadResultActivity;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.ble.scanner.ScannerFragment;
import air.SmartLog.android.more.ConnectHelpFragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/** The meter is played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseBleServiceTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final SmartlogApp app = (SmartlogApp) RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice meter;

	@After
	public void tearDown() {
		// The flag is static and outlives the test instance, so it is reset here rather than left
		// for the next test.
		GlucoseBleService._isActivityForeground = false;
	}

	@Before
	public void setUp() {
		shadowOf(adapter).setEnabled(true);
		meter = adapter.getRemoteDevice(ADDRESS);
		// Lets the shadow device's createBond succeed, so picking the meter and the unpair test
		// can reach a bonded state.
		shadowOf(meter).setCreatedBond(true);
		advertise(meter, "CareSens N", 0x1808);
	}

	private static UUID uuid(int id) {
		// Expands a 16-bit Bluetooth SIG identifier with the standard base UUID, for example
		// 0x1808 gives 00001808-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	/** A device nearby advertising its name and one 16-bit service. */
	private void advertise(BluetoothDevice device, String name, int service) {
		// Builds two advertising structures, each a length then a type. The bytes 3, 3 and the
		// service in little-endian order form a complete list of 16-bit services. The name's
		// length + 1, then 9, then the name form the complete local name.
		byte[] adv = new byte[6 + name.length()];
		System.arraycopy(new byte[] {3, 3, (byte) service, (byte) (service >> 8), (byte) (name.length() + 1), 9}, 0, adv, 0, 6);
		System.arraycopy(name.getBytes(), 0, adv, 6, name.length());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0));
	}

	/** The scanner, opened by the Bluetooth meter's connect-help screen: its guide's next page, then the search. */
	private ListView scan() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.switchContent(ConnectHelpFragment.newInstance("ble"));
		View register = host.getCurrentFragment().getView().findViewById(R.id.btn_register);
		register.performClick();
		register.performClick();
		// The scanner is a dialog fragment on the framework fragment manager, so pending
		// transactions are run before it is looked up by tag.
		host.getFragmentManager().executePendingTransactions();
		return ((ScannerFragment) host.getFragmentManager().findFragmentByTag("scan_fragment")).getDialog().findViewById(android.R.id.list);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
		// Each characteristic gets a Client Characteristic Configuration descriptor (0x2902),
		// through which notifications or indications are enabled.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	/** Glucose Measurement: sequence number, 2024-05-01 hour:30, concentration (SFLOAT, kg/L), capillary blood */
	private static byte[] record(int seq, int hour, int sfloat) {
		// Flags 2 mean concentration, type and location are present with no time offset. Then come
		// the sequence number (low, high), the year 0x07E8 = 2024 little-endian, month 5, day 1,
		// hour, minute 30, second 0, the SFLOAT, and 0x11 for capillary whole blood from a finger.
		return new byte[] {2, (byte) seq, 0, (byte) 0xE8, 7, 5, 1, (byte) hour, 30, 0, (byte) sfloat, (byte) (sfloat >> 8), 0x11};
	}

	@Test
	public void aScanListsTheMetersOfTheGlucoseService() {
		advertise(adapter.getRemoteDevice("66:55:44:33:22:11"), "Headset", 0x110B);
		// The headset advertises another service and must be left off the list.
		ListView list = scan();

		assertEquals(2, list.getAdapter().getCount());	// "Meters nearby" and the meter
		TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.name);
		assertEquals("CareSens N", name.getText().toString());
	}

	@Test
	public void thePickedMeterIsRegisteredAndItsRecordsReachTheResultScreen() {
		app.setProductID("caresens_n");	// the model chosen on the accessory screen
		ListView list = scan();
		// Position 1 skips the header row at position 0.
		list.performItemClick(null, 1, 1);
		assertEquals(BluetoothDevice.BOND_BONDED, meter.getBondState());
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent start = started.get(started.size() - 1);
		assertEquals(GlucoseBleService.class.getName(), start.getComponent().getClassName());
		// The service is created and started by hand with the captured intent, as the system would
		// do.
		Robolectric.buildService(GlucoseBleService.class, start).create().startCommand(0, 1);

		BluetoothGattService gls = new BluetoothGattService(uuid(0x1808), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = characteristic(gls, 0x2A18, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic context = characteristic(gls, 0x2A34, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic racp = characteristic(gls, 0x2A52, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
		BluetoothGattService dis = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(dis, 0x2A25, BluetoothGattCharacteristic.PROPERTY_READ).setValue("CN1234567");
		// The service's connect created this GATT object on the shadow device; both services are
		// registered before the connection is reported.
		BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(gls);
		shadowGatt.addDiscoverableService(dis);
		shadowGatt.notifyConnection(ADDRESS);
		assertArrayEquals(new byte[] {1, 1}, shadowGatt.getLatestWrittenBytes());	// report all stored records

		BluetoothGattCallback fromMeter = shadowGatt.getGattCallback();
		// SFLOAT 0xB078 has exponent 0xB = -5 and mantissa 0x078 = 120, so 120 × 10^-5 kg/L, which
		// is 120 mg/dL.
		fromMeter.onCharacteristicChanged(gatt, measurement, record(1, 8, 0xB078));	// 120 mg/dL
		fromMeter.onCharacteristicChanged(gatt, measurement, record(2, 12, 0xB05F));	// 95 mg/dL
		// Context flags 2 mean a meal field is present; sequence 2 ties it to the second record,
		// and meal value 2 means after a meal.
		fromMeter.onCharacteristicChanged(gatt, context, new byte[] {2, 2, 0, 2});		// record 2: after a meal
		// A response code (6) to request opcode 1 with value 1, success, ends the transfer, after
		// which the connection is closed.
		fromMeter.onCharacteristicChanged(gatt, racp, new byte[] {6, 0, 1, 1});			// done
		assertTrue(shadowGatt.isClosed());

		Intent result = shadowOf(app).getNextStartedActivity();
		DownloadResultActivity screen = Robolectric.buildActivity(DownloadResultActivity.class, result).setup().get();
		assertEquals(screen.getString(R.string.DOWNLOAD_COUNT) + " 2", ((TextView) screen.findViewById(R.id.txt_total_count)).getText().toString());
		screen.findViewById(R.id.btn_ok).performClick();
		assertTrue(screen.isFinishing());

		// The serial read from Device Information characteristic 0x2A25 registers the meter under
		// the product chosen earlier.
		assertEquals("caresens_n", app.getDatabase().getDeviceProductID("CN1234567"));
		SQLiteDatabase db = app.getDatabase().openDatabase();
		Cursor c = db.rawQuery("SELECT glucose_data, flag_meal, flag_nomark FROM glucose_data WHERE device_id='CN1234567' ORDER BY seq_number", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) rows.append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(';');
		c.close();
		app.getDatabase().closeDatabase(db);
		assertEquals("120 0 1;95 1 0;", rows.toString());	// no meal given: the default flag (no mark)
	}

	@Test
	public void unpairingForgetsTheMeter() {
		// Bonded first, so the assertion shows that the unpair broadcast removed the bond.
		meter.createBond();
		Robolectric.buildService(GlucoseBleService.class).create();

		// The broadcast carries the meter's address in the service's EXTRA_DATA extra, and idling
		// the main looper delivers it.
		app.sendBroadcast(new Intent("air.SmartLog.android.INTENT_UNPAIR_DEVICE").putExtra(GlucoseBleService.EXTRA_DATA, ADDRESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothDevice.BOND_NONE, meter.getBondState());
	}
}
