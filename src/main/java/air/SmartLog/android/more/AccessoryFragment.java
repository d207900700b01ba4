/*
 * Shows three accessory lists in one scrolling screen: devices already registered, supported
 * glucose meters and supported blood pressure meters. Tapping an entry opens the detail screen for
 * it. Creating the view first builds the lists from the current data, which starts out empty. It
 * then starts RefreshViewTask, which queries the database on a worker thread and calls initView
 * again on the main thread, so the adapters are rebuilt over the fresh lists. Refresh reruns that
 * task unless AccessoryDetailFragment has set its shared back flag, in which case the flag is
 * cleared instead. The two meter lists can be collapsed and expanded by tapping their header
 * images.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.AccessoryListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.util.Util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AccessoryFragment extends BaseContainerFragment implements View.OnClickListener {
	private LinearLayout _view;

	/**
	 * The three data lists are replaced wholesale by RefreshViewTask rather than changed in place.
	 * initView must therefore build new adapters afterwards to show the new lists.
	 */
	private ArrayList<AccessoryData> mRegisteredData = new ArrayList<AccessoryData>();
	private ArrayList<AccessoryData> mBgData = new ArrayList<AccessoryData>();
	private ArrayList<AccessoryData> mBpData = new ArrayList<AccessoryData>();
	private ListView mListRegistered;
	private ListView mListBgMeter;
	private ListView mListBpMeter;

	private DBProc mDb;
	private AccessoryListAdapter mRegisteredAdapter;
	private AccessoryListAdapter mBgMeterAdapter;
	private AccessoryListAdapter mBpMeterAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_accessory, container, false);
		// Returning true consumes every touch that reaches the root layout, so it is not passed on
		// to views behind it.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		_view = view;
		mDb = mApp.getDatabase();
		initView(view);
		// The initView call above ran on empty lists. This task reloads them and calls initView
		// again when it finishes.
		new RefreshViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@Override
	protected void Refresh() {
		super.Refresh();
		// The flag is consumed here, so one refresh after it was set skips the reload. Any other
		// refresh reloads from the database.
		if(AccessoryDetailFragment._isBackFragment) {
			AccessoryDetailFragment._isBackFragment = false;
		} else {
			new RefreshViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void initView(LinearLayout view) {
		// Clears the selection index that the adapter holds statically, so no row starts
		// highlighted.
		AccessoryListAdapter.mSelectedItem = -1;

		// The Bluetooth settings button is visible only when the stored "mcc" preference equals
		// "450". Its click listener is attached either way.
		if(Util.getPreference(mActivity, "mcc").equals("450")) {
			view.findViewById(R.id.btn_bluetooth_setting).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.btn_bluetooth_setting).setVisibility(View.GONE);
		}
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.img_combo_bg).setOnClickListener(this);
		view.findViewById(R.id.img_combo_bp).setOnClickListener(this);
		view.findViewById(R.id.btn_bluetooth_setting).setOnClickListener(this);

		mListRegistered = (ListView) view.findViewById(R.id.listview_registered_accessory);
		mListBgMeter = (ListView) view.findViewById(R.id.listview_bg_meter);
		mListBpMeter = (ListView) view.findViewById(R.id.listview_bp_meter);

		// The empty-state text shows whenever the registered list is null or has no entries.
		if(mRegisteredData != null && mRegisteredData.size() > 0) {
			view.findViewById(R.id.txt_no_registered_device).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.txt_no_registered_device).setVisibility(View.VISIBLE);
		}
		mRegisteredAdapter = new AccessoryListAdapter(mActivity, R.layout.accessory_list_item, mRegisteredData);
		mListRegistered.setAdapter(mRegisteredAdapter);
		mListRegistered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AccessoryData data = (AccessoryData) parent.getItemAtPosition(position);
					// Registered devices are opened by serial with true as the first argument. A
					// null type falls back to "gl".
					switchFragment(AccessoryDetailFragment.newInstance(true, data._serial, (data._type == null ? "gl" : data._type), data._mcc));
				} catch(Exception e) {
					Util.log(e.getMessage());
				}
			}
		});
		
		mBgMeterAdapter = new AccessoryListAdapter(mActivity, R.layout.accessory_list_item, mBgData);
		mListBgMeter.setAdapter(mBgMeterAdapter);
		mListBgMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AccessoryData data = (AccessoryData) parent.getItemAtPosition(position);
					// Supported meters are opened by product id with false as the first argument.
					// Each list passes its own fixed type: "gl" here and "bp" below.
					switchFragment(AccessoryDetailFragment.newInstance(false, data._product_id, "gl", data._mcc));
				} catch(Exception e) {
					Util.log(e.getMessage());
				}
			}
		});

		mBpMeterAdapter = new AccessoryListAdapter(mActivity, R.layout.accessory_list_item, mBpData);
		mListBpMeter.setAdapter(mBpMeterAdapter);
		mListBpMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AccessoryData data = (AccessoryData) parent.getItemAtPosition(position);
					switchFragment(AccessoryDetailFragment.newInstance(false, data._product_id, "bp", data._mcc));
				} catch(Exception e) {
					Util.log(e.getMessage());
				}
			}
		});

		// Sizes each list to its full content height, so the outer ScrollView does the scrolling
		// instead of the list.
		setListViewHeightBasedOnItems(mListRegistered);
		setListViewHeightBasedOnItems(mListBgMeter);
		setListViewHeightBasedOnItems(mListBpMeter);

		((ScrollView) view.findViewById(R.id.scrollView)).smoothScrollTo(0, 0);
		// The blood pressure section is hidden entirely when it has no supported meters. The
		// glucose section has no such check.
		if(mBpData.size() <= 0) {
			view.findViewById(R.id.layout_bp_meter).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.layout_bp_meter).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates each row through the adapter and measures it with unspecified specs (0, 0). It sums
	 * the row heights and adds 71 per row; for example, 3 rows of 100 give 300 + 213 = 513. It
	 * returns false and changes nothing when the list has no adapter.
	 */
	private boolean setListViewHeightBasedOnItems(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if(listAdapter != null) {
			int numberOfItems = listAdapter.getCount();

			int totalItemsHeight = 0;
			for(int itemPos = 0; itemPos < numberOfItems; itemPos++) {
				View item = listAdapter.getView(itemPos, null, listView);
				item.measure(0, 0);
				totalItemsHeight += item.getMeasuredHeight();
			}

			// Divider height is zeroed, so the 71 added per row is the only spacing counted on top
			// of the row heights.
			listView.setDividerHeight(0);

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalItemsHeight + (numberOfItems * 71);
			listView.setLayoutParams(params);
			listView.requestLayout();

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		case R.id.img_combo_bg:
			// The header image's selected state means its list is collapsed. Selecting hides the
			// list and deselecting shows it again.
			if(v.isSelected()) {
				v.setSelected(false);
				mListBgMeter.setVisibility(View.VISIBLE);
			} else {
				v.setSelected(true);
				mListBgMeter.setVisibility(View.GONE);
			}
			break;
		case R.id.img_combo_bp:
			if(v.isSelected()) {
				v.setSelected(false);
				mListBpMeter.setVisibility(View.VISIBLE);
			} else {
				v.setSelected(true);
				mListBpMeter.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_bluetooth_setting:
			switchFragment(new BluetoothSettingFragment());
			break;
		}
	}

	/**
	 * Shows the progress dialog, loads all three lists off the main thread, then closes the dialog
	 * and rebuilds the views on the main thread.
	 */
	class RefreshViewTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Util.showProgress(mActivity);
		}

		@Override
		protected String doInBackground(String... args) {
			// If an exception occurs part way through, the lists already replaced keep their new
			// values and the rest keep their old ones. The view is rebuilt either way.
			try {
				mRegisteredData = mDb.queryRegisteredDevice();
				mBgData = mDb.querySupportedDevice("gl");
				mBpData = mDb.querySupportedDevice("bp");
				Comparator<AccessoryData> mAsc = new Ascending();
				// Only the glucose list is sorted. The registered and blood pressure lists keep
				// the order the database returned.
				Collections.sort(mBgData, mAsc);
			} catch(Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			Util.closeProgress();
			initView(_view);
		}
	}

	class Ascending implements Comparator<AccessoryData> {
		public int compare(AccessoryData arg0, AccessoryData arg1) {
			// Returns a negative value when the first entry has the smaller _sort_order, so
			// sorting puts lower orders first; for example, orders 2 and 5 give -3.
			return arg0._sort_order - arg1._sort_order;
		}
	}
}
