/*
 * Shows a screen with a CSV backup button and an SMS button. Backup runs a BackupCSV task with the
 * database, activity and config once the network check passes; the SMS button only shows a
 * "service stopped" toast. A helper requests a single permission under request code 1, and the
 * result callback reacts to it. On a grant, storage permission starts the same backup and any
 * other permission opens ShareSMSFragment. On a denial, it shows either a toast or a dialog that
 * links to the app's settings page.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.util.Util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ShareFragment extends BaseContainerFragment implements View.OnClickListener {

	/**
	 * Fetched from the application in onCreateView, so it is only set once the view exists. Both
	 * backup paths pass it to BackupCSV.
	 */
	private DBProc mDb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_share, container, false);

		// Consuming all touches on the root keeps them from reaching views behind this fragment.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mDb = mApp.getDatabase();

		initView(layout);

		return layout;
	}

	private void initView(LinearLayout layout) {

		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		layout.findViewById(R.id.btn_backup).setOnClickListener(this);
		layout.findViewById(R.id.btn_sms).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;

		case R.id.btn_backup: {

				// Backup runs directly after the network check; an error toast is shown when there
				// is no connection.
				if(Util.isAvailableNetwork(getActivity().getApplicationContext())) {
					BackupCSV csv = new BackupCSV();
					csv.setData(mDb, mActivity, mConfig);
					csv.execute();
				} else {
					Util.showToast(mActivity, R.string.msg_networkerr);
				}

		}
			break;

		case R.id.btn_sms:

					Util.showToast(mActivity, R.string.sms_service_stopped_msg);

			break;
		}
	}

	/**
	 * Returns true when the permission is already granted. Otherwise it requests that one
	 * permission with request code 1 and returns false, whether or not a rationale would be shown,
	 * and the outcome then arrives in onRequestPermissionsResult.
	 */
	public boolean checkAndRequestPermission(String permissionType)
	{
		if (PermissionChecker.checkSelfPermission(mActivity, permissionType)  != PackageManager.PERMISSION_GRANTED)
		{
			if (shouldShowRequestPermissionRationale(permissionType)) {
				ActivityCompat.requestPermissions(mActivity, new String[]{permissionType}, 1);
			}
			else {
				ActivityCompat.requestPermissions(mActivity, new String[]{permissionType}, 1);
			}
			return false;
		}
		else
			return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1, the code used by checkAndRequestPermission, is handled; results for
		// any other code are ignored.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Which action follows a grant depends only on the first permission:
					// WRITE_EXTERNAL_STORAGE starts the backup, and any other permission switches
					// to the SMS screen.
					if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						BackupCSV csv = new BackupCSV();
						csv.setData(mDb, mActivity, mConfig);
						csv.execute();
					} else {
						switchFragment(new ShareSMSFragment());
					}
				} else if (permissions.length > 0) {
					// Both messages are filled with a feature name and a permission name, either
					// backup and storage or sms and sms, depending on the denied permission.
					String alertMessage;
					String alertMessageDenied;
					if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						alertMessage = mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.BACKUP), mActivity.getString(R.string.storage));
						alertMessageDenied = mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.BACKUP), mActivity.getString(R.string.storage));
					}else {
						alertMessage = mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.sms), mActivity.getString(R.string.sms));
						alertMessageDenied = mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.sms), mActivity.getString(R.string.sms));
					}
					// After a denial, Android reports false here when it will no longer show its
					// own prompt, so the user is sent to the settings dialog. True means a plain
					// denial, which gets only a toast.
					boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);

					if (!showRationale) {
						new AlertDialog.Builder(mActivity)
								.setTitle(mActivity.getString(R.string.permission_required))
								.setMessage(alertMessageDenied)
								.setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// The "package:" URI with this app's package name makes
										// the settings intent open this app's own details page.
										intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
										mActivity.startActivity(intent);
									}
								})
								.setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.setCancelable(false)
								.create()
								.show();
					}else{
						Util.showToast(mActivity.getApplicationContext(), alertMessage);
					}
				}
			}
		}
	}

}
