/*
 * Settings screen with two switches: text-to-speech, stored as the boolean preference "tts_on",
 * and background running, stored as the int preference "ble_service_on" (1 on, 0 off). Turning
 * background running off takes effect at once. From API 29 upward, turning it on first needs
 * background location permission: checkAndRequestPermission either reports that permission as
 * already granted or opens a confirm dialog and returns false, and in that case the switch is
 * turned on later in onRequestPermissionsResult under request code 1. Every path that turns the
 * switch on saves 1 and broadcasts the action that starts the bluetooth service.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.dialog.DialogLocationConfirm;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class OthersFragment extends BaseContainerFragment implements View.OnClickListener{
	
	/**
	 * Kept as a field because onRequestPermissionsResult selects it after the click handler has
	 * already returned.
	 */
	Button mBtnBackgroundRunning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_others, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		initView(view);
		return view;
	}
	
	private void initView(LinearLayout view) {
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_tts).setOnClickListener(this);
		// The selected state mirrors the stored preference, which defaults to off when "tts_on"
		// was never written.
		view.findViewById(R.id.btn_tts).setSelected(Util.getPreferenceBool(mActivity, "tts_on", false));

		// Add 'Background Running' option(BLE connecting)
		mBtnBackgroundRunning = (Button) view.findViewById(R.id.btn_background_running);
		mBtnBackgroundRunning.setOnClickListener(this);
		// Stored as an int rather than a boolean; only the value 1 counts as on, so any other
		// stored number shows the switch off.
		final int nEnabled = Util.getPreferenceInt(mActivity, "ble_service_on", 0);
		mBtnBackgroundRunning.setSelected( nEnabled == 1);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btn_back) {
			backFragment();
		} else if(id == R.id.btn_tts) {
			// The view's selected state holds the current value; flipping it and writing the
			// matching preference keep the two in step.
			if(v.isSelected()) {
				v.setSelected(false);
				Util.setPreference(mActivity, "tts_on", false);
			} else {
				v.setSelected(true);
				Util.setPreference(mActivity, "tts_on", true);
			}    		
		}
		else if(id == R.id.btn_background_running){ // Background running flag
			if(v.isSelected()) {
				v.setSelected(false);
				Util.setPreference(mActivity, "ble_service_on", 0);
			} 
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API level 29
					// When the permission is not yet granted this returns false while the dialog
					// is still open, so nothing is selected here and the permission callback
					// completes the change.
					if(checkAndRequestPermission())
					{
						// 1. Check bluetooth permission and bluetooth turned on
						int rc = Util.RequestBluetoothPermission(mApp.getMainActivity());
						// A result of zero or less leaves the switch off, with nothing saved or
						// broadcast; only a positive result continues.
						if(rc <= 0) return;						
						v.setSelected(true);
						Util.setPreference(mActivity, "ble_service_on", 1);						
						// 2. Start bluetooth connecting service automatically
						Intent restartService = new Intent("air.SmartLog.android.INTENT_START_BLE_SERVICE");
						mActivity.sendBroadcast(restartService);
					}
				}
				else
				{
						// Below API 29 no location permission is checked, and the switch turns on
						// right away.
						v.setSelected(true);
						Util.setPreference(mActivity, "ble_service_on", 1);						
						// 2. Start bluetooth connecting service automatically
						Intent restartService = new Intent("air.SmartLog.android.INTENT_START_BLE_SERVICE");
						mActivity.sendBroadcast(restartService);					
				}
			
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
											int[] grantResults)
	{
		// 1 is the request code passed to requestPermissions in checkAndRequestPermission; results
		// for any other code are ignored.
		if (requestCode == 1) {
			// Only the first result is checked, which is ACCESS_BACKGROUND_LOCATION because it
			// comes first in the requested array; an empty results array does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mBtnBackgroundRunning.setSelected(true);
				Util.setPreference(this.mActivity, "ble_service_on", 1);
				// Start bluetooth connecting service automatically
				Intent restartService = new Intent("air.SmartLog.android.INTENT_START_BLE_SERVICE"); 
				this.mActivity.sendBroadcast(restartService); 
			} else if (grantResults.length > 0) {
				// After a denial, a false rationale flag means the system will no longer show the
				// prompt, so the user is sent to this app's settings page instead; otherwise a
				// toast says the always-allow location permission is needed.
				if (!shouldShowRequestPermissionRationale(permissions[0])) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + this.mActivity.getPackageName());
					intent.setData(uri);
					this.mActivity.startActivity(intent);
				} else {
					Util.showToast(this.mActivity.getApplicationContext(),
							 this.mActivity.getString(R.string.allow_always_permission_required,
									                  this.mActivity.getString(R.string.background_running), 
									                  this.mActivity.getString(R.string.location)));
				}
			}
		}
	}


	/**
	 * Returns true only when ACCESS_BACKGROUND_LOCATION is already granted. Otherwise it shows a
	 * confirm dialog and returns false; the outcome of the user's choice arrives later, through
	 * onRequestPermissionsResult or through changes the user makes in system settings.
	 */
	public boolean checkAndRequestPermission() {
		if (  PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		
		DialogLocationConfirm dialog = DialogLocationConfirm.newInstance(getString(R.string.permission_required_location));
		dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
			
			@Override
			public void onDialogFinish(BaseDialog dialog, Object object) {
				String result = (String) object;
				// The dialog reports its outcome as an Object; only the string "true" continues,
				// and any other value, including null, ends the flow with the switch still off.
				if ("true".equals(result)) {
					// When a rationale should be shown, an alert offering the app settings page
					// appears instead of a new request; otherwise background and fine location are
					// requested together.
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
						AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mActivity);
				         alert_confirm
				                 .setTitle(mActivity.getApplicationContext().getString(R.string.permission_required))
				                 .setMessage(
				                		 mActivity.getString(R.string.forcefully_denied_permission_msg, 
				                				             mActivity.getString(R.string.bluetooth),
				                				             mActivity.getString(R.string.PERMISSION_TITLE_LOCATION)))
				                 .setPositiveButton(mActivity.getApplicationContext().getString(R.string.settings),
				                		 			new DialogInterface.OnClickListener() {
				                         @Override
				                         public void onClick(DialogInterface dialog, int which) {
				                        	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				         					Uri uri = Uri.parse("package:" + mActivity.getPackageName());
				         					intent.setData(uri);
				         					mActivity.startActivity(intent);
				                         }
				                 }).setNegativeButton(mActivity.getApplicationContext().getString(R.string.CANCEL),
				                		 			new DialogInterface.OnClickListener() {
				                         @Override
				                         public void onClick(DialogInterface dialog, int which) {
				                         }
				                 }).setCancelable(false).create().show();
					} else {
						ActivityCompat.requestPermissions(mActivity,
								new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
			}
		});
		dialog.show(mActivity.getFragmentManager(), "dialog");
		
		return false;
	}
	
}
