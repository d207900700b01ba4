/*
 * Lets the user pick a supported glucose or blood pressure meter to register the device given by
 * serial. newInstance stores the type and serial as arguments; onCreateView reads them back, and
 * initView shows only the section for that type. initView also loads both lists from the database
 * and wires their taps. A tap highlights the row, stores its product id and type on the
 * application object, then asks for confirmation. On yes, updateDevice is called with the serial,
 * navigation moves on, and a broadcast reports success or failure. The stored product id is
 * cleared when the view is destroyed.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.AccessoryListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.dialog.DialogConfirm;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class AccessoryListFragment extends BaseContainerFragment implements View.OnClickListener {
	/**
	 * _serial is the device passed to updateDevice when registration is confirmed. _type chooses
	 * which meter section is shown. Both stay null when no arguments are set.
	 */
	private String _serial;
	private String _type;
	
	private ArrayList<AccessoryData> mBgData = new ArrayList<AccessoryData>();
	private ArrayList<AccessoryData> mBpData = new ArrayList<AccessoryData>();
	private ListView mListBgMeter;
	private ListView mListBpMeter;

	private DBProc mDb;
	private AccessoryListAdapter mBgMeterAdapter;
	private AccessoryListAdapter mBpMeterAdapter;
	
	public static final AccessoryListFragment newInstance(String type, String serial) {
		AccessoryListFragment f = new AccessoryListFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("serial", serial);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_accessory_list, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		if(getArguments() != null) {
			_type = getArguments().getString("type");
			_serial = getArguments().getString("serial");
		}
		
		mDb = mApp.getDatabase();
		initView(view);
		return view;
	}

	@Override 
	public void onDestroyView() {
		// Clears the product id chosen on tap, so it does not outlive this screen.
		mApp.setProductID(null);
		super.onDestroyView();
	}
	
	private void initView(LinearLayout view) {
		// Resets the static selection index shared by every AccessoryListAdapter before any row
		// here is tapped.
		AccessoryListAdapter.mSelectedItem = -1;
		
		// Any type other than "gl" shows the blood pressure section. A null type leaves both
		// sections at their layout defaults.
		if(_type != null) {
			if(_type.equals("gl")) {
				view.findViewById(R.id.layout_bg_meter).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layout_bp_meter).setVisibility(View.GONE);
				view.findViewById(R.id.img_padding).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.layout_bg_meter).setVisibility(View.GONE);
				view.findViewById(R.id.layout_bp_meter).setVisibility(View.VISIBLE);
				view.findViewById(R.id.img_padding).setVisibility(View.GONE);
			}
		}
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.img_combo_bg).setOnClickListener(this);
		view.findViewById(R.id.img_combo_bp).setOnClickListener(this);

		mListBgMeter = (ListView) view.findViewById(R.id.listview_bg_meter);
		mListBpMeter = (ListView) view.findViewById(R.id.listview_bp_meter);
		
		// Both lists are queried on the main thread, unlike AccessoryFragment, which loads them in
		// a background task.
		mBgData = mDb.querySupportedDevice("gl");
		mBgMeterAdapter = new AccessoryListAdapter(mActivity, R.layout.accessory_list_item, mBgData);
		mListBgMeter.setAdapter(mBgMeterAdapter);
		mListBgMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The highlight is stored in the adapter's static selected index.
					// notifyDataSetChanged redraws the rows so the highlight shows.
					AccessoryListAdapter.mSelectedItem = position;
					mBgMeterAdapter.notifyDataSetChanged();
					// The chosen product's id and type are not passed to updateDevice. They are
					// held on the application object, set here before the dialog opens.
					mApp.setProductID(mBgMeterAdapter.getItem(position)._product_id);
					mApp.setProductType((mBgMeterAdapter.getItem(position)._type));
					
					final String product_name = mBgMeterAdapter.getItem(position)._product_name;
					DialogConfirm dialog = DialogConfirm.newInstance(mActivity.getString(R.string.ask_register_selected_device));
					dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						@Override
						public void onDialogFinish(BaseDialog dialog, Object arg) {
							// The dialog reports its answer as an argument; only the string "true"
							// proceeds. Any other value, including null, does nothing.
							if("true".equals((String) arg)) {
								if(mDb.updateDevice(_serial)) {
									boolean isFind = false;
									// Takes the name of the newest back-stack entry and looks up
									// the fragment tagged with that name.
									String tag = mActivity.getSupportFragmentManager().getBackStackEntryAt(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
									if(!(((BaseContainerFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)) instanceof AccessoryDetailFragment)) {
										isFind = true;
									}

									// If the top fragment is not the detail screen, going back is
									// enough. Otherwise a new AccessoryFragment is passed to
									// switchAccessoryList.
									if(isFind){
										backFragment();
									} else {
										mApp.getMainActivity().switchAccessoryList(new AccessoryFragment());
									}

									// The success broadcast carries a message filled in with the
									// meter kind and the chosen product name.
									final Intent intent = new Intent("air.SmartLog.android.INTENT_DEVICE_REGISTERED");
									intent.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA", mActivity.getString(R.string.complete_device_registration, mActivity.getString(R.string.blood_glucose_meter), product_name));
									mApp.sendBroadcast(intent);
								} else {
									// Failure is reported on the same action with a fixed message,
									// and no navigation happens.
									final Intent intent = new Intent("air.SmartLog.android.INTENT_DEVICE_REGISTERED");
									intent.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA", mActivity.getString(R.string.fail_device_registration));
									mApp.sendBroadcast(intent);
								}
							}
						}
					});
					dialog.show(mActivity.getFragmentManager(), "dialog");
				} catch(Exception e) {
					Util.log(e.getMessage());
				}
            }
        });
 
		// Same flow as the glucose list, except that the success message names the blood pressure
		// meter kind.
		mBpData = mDb.querySupportedDevice("bp");
		mBpMeterAdapter = new AccessoryListAdapter(mActivity, R.layout.accessory_list_item, mBpData);
		mListBpMeter.setAdapter(mBpMeterAdapter);
		mListBpMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AccessoryListAdapter.mSelectedItem = position;
					mBpMeterAdapter.notifyDataSetChanged();
					mApp.setProductID(mBpMeterAdapter.getItem(position)._product_id);
					mApp.setProductType(mBpMeterAdapter.getItem(position)._type);
					
					final String product_name = mBpMeterAdapter.getItem(position)._product_name;
					final DialogConfirm dialog = DialogConfirm.newInstance(mActivity.getString(R.string.ask_register_selected_device));
					dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						@Override
						public void onDialogFinish(BaseDialog dialog, Object arg) {
							if("true".equals((String) arg)) {
								// The confirmed registration uses the serial from the arguments
								// together with the product id and type set on tap.
								if(mDb.updateDevice(_serial)) {
									boolean isFind = false;
									String tag = mActivity.getSupportFragmentManager().getBackStackEntryAt(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
									if(!(((BaseContainerFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)) instanceof AccessoryDetailFragment)) {
										isFind = true;
									}

									if(isFind){
										backFragment();
									} else {
										mApp.getMainActivity().switchAccessoryList(new AccessoryFragment());
									}

									final Intent intent = new Intent("air.SmartLog.android.INTENT_DEVICE_REGISTERED");
									intent.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA", mActivity.getString(R.string.complete_device_registration, mActivity.getString(R.string.blood_pressure_meter), product_name));
									mApp.sendBroadcast(intent);
								} else {
									final Intent intent = new Intent("air.SmartLog.android.INTENT_DEVICE_REGISTERED");
									intent.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA", mActivity.getString(R.string.fail_device_registration));
									mApp.sendBroadcast(intent);
								}
							}
						}
					});
					dialog.show(mActivity.getFragmentManager(), "dialog");
				} catch(Exception e) {
					Util.log(e.getMessage());
				}
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		// As in AccessoryFragment, a selected header image means its list is collapsed.
		case R.id.img_combo_bg:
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
		}
	}
}
