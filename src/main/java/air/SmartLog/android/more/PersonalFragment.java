/*
 * Builds the personal settings screen: it inflates the layout, shows or hides five developer-only
 * sections, and sends every button to onClick. Four on/off switches (other meters, pedometer, BLE
 * time sync, Aveo meter) keep their state in two places, the button's selected flag and a boolean
 * preference. Each toggle method sets both, relabels the button and moves its text, and initView
 * replays the stored values through those same methods. The other buttons open sub-screens, go
 * back or restore data, and the pedometer switch also handles a runtime permission and
 * StepService.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SummaryFragment;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.pedometer.StepService;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PersonalFragment extends BaseContainerFragment implements View.OnClickListener{

	private Button mBtnBleTimesyncUtcTz;
	private Button mBtnOtherMeterEnable;
	private Button mBtnPedometerEnable;
	/**
	 * Taken from the application object in onCreateView; only used to reload the user config after
	 * a data restore.
	 */
	private DBProc mDb;
	
	/**
	 * Show the stored Aveo min, max and unit strings; set once in initView and never refreshed by
	 * this class.
	 */
	private TextView mTxtMinAveo;
	private TextView mTxtMaxAveo;
	private TextView mTxtUnitAveo;
	private Button mBtnAveoMeter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_personal, container, false);
		// Returning true consumes every touch that reaches the root layout, so touches are not
		// passed on to views behind this screen.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		// Must be assigned before initView, since a restore click later relies on it.
		mDb = mApp.getDatabase();
		
		initView(view);

		return view;
	}
	
	private void initView(LinearLayout view) {
		
		// Only the section visibility depends on developer mode; listeners below are attached
		// either way, so hidden switches still hold and rewrite their preferences.
		if(MainActivity._isDeveloperMode)
		{
			((LinearLayout)view.findViewById(R.id.layout_other_meters)).setVisibility(View.VISIBLE);			
			((LinearLayout)view.findViewById(R.id.layout_pedometer)).setVisibility(View.VISIBLE);
			((LinearLayout)view.findViewById(R.id.layout_data_restore)).setVisibility(View.VISIBLE);
			((LinearLayout)view.findViewById(R.id.layout_ble_timesync)).setVisibility(View.VISIBLE);
			((LinearLayout)view.findViewById(R.id.layout_aveo_meter)).setVisibility(View.VISIBLE);
		}
		else
		{
			((LinearLayout)view.findViewById(R.id.layout_other_meters)).setVisibility(View.GONE);			
			((LinearLayout)view.findViewById(R.id.layout_pedometer)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.layout_data_restore)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.layout_ble_timesync)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.layout_aveo_meter)).setVisibility(View.GONE);
		}
		
		
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_userinfo).setOnClickListener(this);
		view.findViewById(R.id.btn_alarm).setOnClickListener(this);
		view.findViewById(R.id.btn_unit).setOnClickListener(this);
		view.findViewById(R.id.btn_gki).setOnClickListener(this);
		view.findViewById(R.id.btn_others).setOnClickListener(this);
		
		mBtnBleTimesyncUtcTz = (Button) view.findViewById(R.id.btn_timesync_utc_tz);
		mBtnBleTimesyncUtcTz.setOnClickListener(this);
		
		mBtnOtherMeterEnable= (Button) view.findViewById(R.id.other_meters_enable);
		mBtnOtherMeterEnable.setOnClickListener(this);
		
		mBtnPedometerEnable = (Button) view.findViewById(R.id.pedometer_enable);
		mBtnPedometerEnable.setOnClickListener(this);
		
		view.findViewById(R.id.btn_data_restore).setOnClickListener(this);
		
		// Aveo Meter
		mBtnAveoMeter = (Button) view.findViewById(R.id.btn_aveo);
		mBtnAveoMeter.setOnClickListener(this);
		
		// Initial switch states come from preferences defaulting to false; going through the
		// toggle methods writes each value straight back and, for the pedometer, starts or stops
		// the service again on every view creation.
		toggleOtherMeterEnable(Util.getPreferenceBool(mActivity, "PREF_IS_OTHER_METER_ENABLE", false));
		togglePedometerEnable(Util.getPreferenceBool(mActivity, "PREF_IS_PEDOMETER_ENABLE", false));
		
		toggleBleTimeSyncUtcTzEnable(Util.getPreferenceBool(mActivity, "PREF_IS_BLE_TIMESYNC_UTC_TZ", false));
		
		// Aveo Meter
		toggleBleAveoMeterEnable(Util.getPreferenceBool(mActivity, "PREF_IS_BLE_FOR_AVEO_METER", false));
		mTxtMinAveo = (TextView) view.findViewById(R.id.txt_min_aveo);
		mTxtMaxAveo = (TextView) view.findViewById(R.id.txt_max_aveo);
		mTxtUnitAveo = (TextView) view.findViewById(R.id.txt_unit_aveo);
		// Raw stored strings are shown without formatting or validation.
		mTxtMinAveo.setText(Util.getPreference(mActivity, "PREF_MIN_VALUE_AVEO_METER"));
		mTxtMaxAveo.setText(Util.getPreference(mActivity, "PREF_MAX_VALUE_AVEO_METER"));
		mTxtUnitAveo.setText(Util.getPreference(mActivity, "PREF_UNIT_AVEO_METER"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Comparisons are by view id, so each button registered in initView must have a branch
		// here or its click is silently ignored.
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(id == R.id.btn_back) {
			backFragment();
		} else if(id == R.id.btn_userinfo) {
			switchFragment(new UserinfoFragment());
		} else if(id == R.id.btn_alarm) {
			switchFragment(new AlarmFragment());
		} else if(id == R.id.btn_unit) {
			switchFragment(new UnitFragment());
		} else if(id == R.id.btn_gki) {
			switchFragment(new GKIFragment());
		} else if(id == R.id.btn_others) {
			switchFragment(new OthersFragment());
		} else if(id == R.id.btn_timesync_utc_tz) {
			// The selected flag mirrors the switch state, so negating it flips the switch; e.g. a
			// selected button leads to toggle(false), which stores false and shows right-aligned
			// "OFF".
			toggleBleTimeSyncUtcTzEnable(!v.isSelected());
		} else if(id == R.id.other_meters_enable) {
			toggleOtherMeterEnable(!v.isSelected());
		} else if(id == R.id.pedometer_enable) {
			togglePedometerEnable(!v.isSelected());
		} else if(id == R.id.btn_data_restore) {
			// The && short-circuits: preferences are imported only if the SQLite import succeeds,
			// and either failure shows the failure toast.
			if(Util.sqliteImport() && Util.preferenceImport()) {
				// Reload the config from the restored database so the app's cached user config
				// matches it before the summary screen is shown.
				mApp.setUserConfig(mDb.queryConfig());
				Util.showToast(mActivity, "Data restore completed.");
				mActivity.switchContent(new SummaryFragment(), true);
			}
			else
				Util.showToast(mActivity, "Data restore failed.");
		} else if(id == R.id.btn_aveo)
		{
			toggleBleAveoMeterEnable(!v.isSelected());
		}
	}
	
	/**
	 * Stores the flag even when it is unchanged; ON text is left-aligned and OFF text
	 * right-aligned so the label sits on one side of the switch graphic.
	 */
	private void toggleOtherMeterEnable(boolean isEnable)
	{
		mBtnOtherMeterEnable.setSelected(isEnable);
		Util.setPreference(mActivity, "PREF_IS_OTHER_METER_ENABLE", isEnable);
        if(isEnable)
        {
        	mBtnOtherMeterEnable.setText("ON");
        	mBtnOtherMeterEnable.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        else
        {
        	mBtnOtherMeterEnable.setText("OFF");
        	mBtnOtherMeterEnable.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
	}
	
	/**
	 * Starts or stops StepService and also broadcasts a start or stop intent, keeping the
	 * preference, button and service in step.
	 */
	private void togglePedometerEnable(boolean isEnable)
	{
		// the step counter, and StepService's health type, need ACTIVITY_RECOGNITION: once granted, onRequestPermissionsResult switches on
		if (isEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACTIVITY_RECOGNITION) != PermissionChecker.PERMISSION_GRANTED) {
			// Request code 1 is used; onRequestPermissionsResult does not check it.
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACTIVITY_RECOGNITION }, 1);
			// Forcing false here stores the preference as off, shows OFF and sends the stop
			// broadcast until permission is granted.
			isEnable = false;
		}
		mBtnPedometerEnable.setSelected(isEnable);
		Util.setPreference(mActivity, "PREF_IS_PEDOMETER_ENABLE", isEnable);
        if(isEnable)
        {
        	// From Android O, a service started while the app may be in the background must use
        	// startForegroundService, and that service then has to call startForeground soon
        	// after.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        		mActivity.startForegroundService(new Intent(mActivity, StepService.class));
        	} else {
        		mActivity.startService(new Intent(mActivity, StepService.class));
        	}
        	mBtnPedometerEnable.setText("ON");
        	mBtnPedometerEnable.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        	
        	// To start Pedometer service
        	Intent intent2 = new Intent("air.SmartLog.android.INTENT_START_PEDOMETER_SERVICE"); 
            mActivity.sendBroadcast(intent2);        	
        }
        else
        {
        	mBtnPedometerEnable.setText("OFF");
        	mBtnPedometerEnable.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        	
        	// To stop Pedometer service
        	Intent intent2 = new Intent("air.SmartLog.android.INTENT_STOP_PEDOMETER_SERVICE"); 
            mActivity.sendBroadcast(intent2);
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked; an empty array, as when the request is cancelled,
		// leaves the switch off.
		if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) togglePedometerEnable(true);
	}

	/**
	 * Same pattern as the other toggles: selected flag, preference and label are updated together
	 * so a later click reads the right state.
	 */
	private void toggleBleTimeSyncUtcTzEnable(boolean pEnable) 
	{
		mBtnBleTimesyncUtcTz.setSelected(pEnable);
		Util.setPreference(mActivity, "PREF_IS_BLE_TIMESYNC_UTC_TZ", pEnable);
        if( pEnable )
        {
        	mBtnBleTimesyncUtcTz.setText("ON");
        	mBtnBleTimesyncUtcTz.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        else
        {
        	mBtnBleTimesyncUtcTz.setText("OFF");
        	mBtnBleTimesyncUtcTz.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
		
	}
	
	/**
	 * Called from initView with the stored value and from onClick with the negated selected flag.
	 */
	private void toggleBleAveoMeterEnable(boolean pEnable) 
	{
		mBtnAveoMeter.setSelected(pEnable);
		Util.setPreference(mActivity, "PREF_IS_BLE_FOR_AVEO_METER", pEnable);
        if( pEnable )
        {
        	mBtnAveoMeter.setText("ON");
        	mBtnAveoMeter.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        else
        {
        	mBtnAveoMeter.setText("OFF");
        	mBtnAveoMeter.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }		
	}	
}
