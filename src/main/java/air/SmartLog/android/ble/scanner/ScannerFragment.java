/*
 * A dialog that scans for Bluetooth LE devices, optionally only those advertising the given
 * service UUID, and lists them by device address. A scan stops after SCAN_DURATION, when a device
 * is picked, on cancel or when the view is destroyed. A picked device is paired first: if it is
 * not bonded yet, createBond is called and ACTION_BOND_STATE_CHANGED broadcasts are followed. When
 * the bond exists, GlucoseBleService is started with the device address and the dialog closes.
 * mBondingDevice allows one pairing at a time.
 */
package air.SmartLog.android.ble.scanner;

import air.SmartLog.android.R;
import air.SmartLog.android.ble.GlucoseBleService;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Lists the meters that advertise the given service, pairs the one the user picks and hands it to
 * GlucoseBleService, which registers it and downloads its results.
 */
public class ScannerFragment extends DialogFragment {
	/**
	 * Scan time in milliseconds (10 seconds).
	 */
	private static final long SCAN_DURATION = 10000;

	/**
	 * Set by getInstance; when the fragment is made without it, onCreateDialog uses the
	 * application context.
	 */
	private Context mContext;
	private BluetoothLeScanner mScanner;
	/**
	 * Also decides what the scan button does: cancel while scanning, scan again otherwise.
	 */
	private boolean mIsScanning;
	/**
	 * Non-null while a pairing attempt runs; list taps are ignored until onBondStateChanged clears
	 * it.
	 */
	private BluetoothDevice mBondingDevice;
	/**
	 * Records whether mBondReceiver is registered, so it is unregistered at most once.
	 */
	private boolean mBondReceiverOn;
	/**
	 * Runs the scan timeout on the main thread, where the views are changed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DeviceListAdapter mListAdapter;
	private Button mBtnScan;
	private TextView mTxtConnecting;

	/**
	 * @param uuid service the meters must advertise
	 * @param filterUUIDRequired false lists every device nearby
	 */
	public static ScannerFragment getInstance(Context context, UUID uuid, boolean filterUUIDRequired) {
		// The UUID and filter flag go into the arguments and survive recreation; mContext is only
		// a field and does not.
		ScannerFragment fragment = new ScannerFragment();
		fragment.mContext = context;
		Bundle args = new Bundle();
		args.putParcelable("uuid", new ParcelUuid(uuid));
		args.putBoolean("filter_uuid_required", filterUUIDRequired);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mContext == null) mContext = getActivity().getApplicationContext();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_selection, null);

		mTxtConnecting = (TextView) view.findViewById(R.id.txt_connecting);
		mListAdapter = new DeviceListAdapter();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Object item = mListAdapter.getItem(position);
				// Title and empty rows are skipped, and so are taps while another device is
				// pairing. The scan is stopped before pairing starts.
				if (item instanceof ScanResult && mBondingDevice == null) {
					stopScan();
					onDeviceSelected(((ScanResult) item).getDevice());
				}
			}
		});

		mBtnScan = (Button) view.findViewById(R.id.action_cancel);
		mBtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsScanning) {
					dismiss();
				} else {
					startScan();
				}
			}
		});

		// A scan starts as soon as the dialog is built.
		startScan();
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.connectable_device).setView(view).create();
	}

	@Override
	public void onDestroyView() {
		// Stops the scan and the bond receiver so neither callback touches views that are gone.
		stopScan();
		unregisterBondReceiver();
		super.onDestroyView();
	}

	private void startScan() {
		// Prevents a second scan and a second timeout while one is running.
		if (mIsScanning) return;
		BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// With no adapter, or with Bluetooth off, there is no scanner and nothing starts; the
		// button keeps its label.
		if (mScanner == null) return;

		mListAdapter.clear();
		List<ScanFilter> filters = null;
		// Without the flag the filter list stays null and every advertising device is reported.
		if (getArguments().getBoolean("filter_uuid_required")) {
			ParcelUuid uuid = getArguments().getParcelable("uuid");
			filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(uuid).build());
		}
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		mIsScanning = true;
		mBtnScan.setText(R.string.CANCEL);
		mScanner.startScan(filters, settings, mScanCallback);
		// The timeout is removed in stopScan, so an early stop does not leave an old timer to cut
		// a later scan short.
		mHandler.postDelayed(mStopScan, SCAN_DURATION);
	}

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private void stopScan() {
		// Removed before the mIsScanning check so the timer goes even when no scan is running.
		mHandler.removeCallbacks(mStopScan);
		if (!mIsScanning) return;
		mIsScanning = false;
		mBtnScan.setText(R.string.search);
		try {
			mScanner.stopScan(mScanCallback);
		} catch (Exception e) {
			// Bluetooth was turned off meanwhile
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Adds the device or replaces its earlier result.
			mListAdapter.update(result);
		}
	};

	/** A meter must be paired before it gives its results. */
	private void onDeviceSelected(BluetoothDevice device) {
		mBondingDevice = device;
		mTxtConnecting.setVisibility(View.VISIBLE);
		// An already bonded device goes straight to the bonded path without registering the
		// receiver.
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			onBondStateChanged(BluetoothDevice.BOND_BONDED);
			return;
		}
		// Registered before createBond so no state change broadcast is missed.
		mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		mBondReceiverOn = true;
		// If createBond fails at once, it is handled as BOND_NONE, which ends the attempt and
		// shows the failure text.
		onBondStateChanged(device.createBond() ? device.getBondState() : BluetoothDevice.BOND_NONE);
	}

	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts for other devices are ignored by comparing addresses.
			if (mBondingDevice != null && device != null && mBondingDevice.getAddress().equals(device.getAddress())) {
				onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
			}
		}
	};

	/**
	 * BONDING only updates the text; any other state ends the attempt, unregisters the receiver
	 * and clears mBondingDevice so another device can be picked.
	 */
	private void onBondStateChanged(int state) {
		if (state == BluetoothDevice.BOND_BONDING) {
			mTxtConnecting.setText(R.string.bonding);
			return;
		}
		unregisterBondReceiver();
		if (state == BluetoothDevice.BOND_BONDED) {
			mTxtConnecting.setText(R.string.bonded);
			Intent intent = new Intent(mContext, GlucoseBleService.class);
			// The address is read here, before mBondingDevice is cleared below.
			intent.putExtra(GlucoseBleService.EXTRA_DATA, mBondingDevice.getAddress());
			mContext.startService(intent);
			dismiss();
		} else {
			mTxtConnecting.setText(R.string.bond_none);
		}
		mBondingDevice = null;
	}

	private void unregisterBondReceiver() {
		if (mBondReceiverOn) {
			mBondReceiverOn = false;
			mContext.unregisterReceiver(mBondReceiver);
		}
	}

	/** The meters found, paired ones first, each section under its title. */
	private class DeviceListAdapter extends BaseAdapter {
		private final ArrayList<ScanResult> mBonded = new ArrayList<ScanResult>();
		private final ArrayList<ScanResult> mOthers = new ArrayList<ScanResult>();

		void clear() {
			mBonded.clear();
			mOthers.clear();
			notifyDataSetChanged();
		}

		void update(ScanResult result) {
			// The section is chosen from the device's bond state when this result arrives.
			ArrayList<ScanResult> section = result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED ? mBonded : mOthers;
			// Devices are matched by address, so repeated advertisements replace the row with the
			// newest result instead of adding another.
			for (int i = 0; i < section.size(); i++) {
				if (section.get(i).getDevice().getAddress().equals(result.getDevice().getAddress())) {
					section.set(i, result);
					notifyDataSetChanged();
					return;
				}
			}
			section.add(result);
			notifyDataSetChanged();
		}

		private int bondedRows() {
			// The bonded devices plus their title, or 0 so that section is left out entirely.
			return mBonded.isEmpty() ? 0 : mBonded.size() + 1;
		}

		@Override
		public int getCount() {
			// The 1 is the not-bonded title; Math.max keeps one row for the empty message.
			return bondedRows() + 1 + Math.max(mOthers.size(), 1);
		}

		/** A title (its string id), a ScanResult, or null for the "nothing found" row. */
		@Override
		public Object getItem(int position) {
			// Example with 1 bonded and 2 others: bonded is 2, so position 0 is the bonded title
			// and 1 is mBonded[0]; position 2 becomes 0, the other title; 3 and 4 become
			// mOthers[0] and mOthers[1].
			int bonded = bondedRows();
			if (position < bonded) {
				return position == 0 ? Integer.valueOf(R.string.scanner_subtitle_bonded) : mBonded.get(position - 1);
			}
			position -= bonded;
			if (position == 0) return Integer.valueOf(R.string.scanner_subtitle_not_bonded);
			return mOthers.isEmpty() ? null : mOthers.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts: title, empty row and device row, so the list only recycles views of
			// the same kind.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Must match the branches in getView, which reuse a view without checking its layout.
			return item instanceof Integer ? 0 : item == null ? 1 : 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only device rows can be tapped; titles and the empty row cannot.
			return getItem(position) instanceof ScanResult;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Object item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (item instanceof Integer) {
				if (view == null) view = inflater.inflate(R.layout.device_list_title, parent, false);
				((TextView) view).setText((Integer) item);
			} else if (item == null) {
				if (view == null) view = inflater.inflate(R.layout.device_list_empty, parent, false);
			} else {
				if (view == null) view = inflater.inflate(R.layout.device_list_row, parent, false);
				ScanResult result = (ScanResult) item;
				// The name is taken from the advertisement first, then from the device, then the
				// unknown-device text is shown.
				String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
				if (name == null) name = result.getDevice().getName();
				((TextView) view.findViewById(R.id.name)).setText(name != null ? name : getString(R.string.unknown_device));
				((TextView) view.findViewById(R.id.address)).setText(result.getDevice().getAddress());
				((TextView) view.findViewById(R.id.rssi)).setText(result.getRssi() + " dBm");
			}
			return view;
		}
	}
}
