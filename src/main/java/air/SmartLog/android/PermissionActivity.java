/*
 * Lists the permissions the app asks for, one row per title from the string arrays with a matching
 * icon, and adds a required nearby-devices row on API 31 and later. The confirm button stores
 * permission_check as true and closes the screen only when the Bluetooth permission helper returns
 * a positive value. Pressing back finishes the activity and kills the whole process.
 */
package air.SmartLog.android;

import air.SmartLog.android.adapter.PermissionListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.PermissionData;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class PermissionActivity extends Activity implements View.OnClickListener
{
	/**
	 * Static, so the application object set by the latest onCreate is shared by all instances.
	 */
	static SmartlogApp _app;
	private DBProc _db;

	private ListView mPermissionListView;
	private ArrayList<PermissionData> mPermissionList = new ArrayList<PermissionData>();
	private PermissionListAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

		_app = (SmartlogApp)getApplicationContext();
		_db = _app.getDatabase();

		initialize();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initialize()
	{
		mPermissionListView = (ListView) findViewById(R.id.list_permission);

		(findViewById(R.id.btn_confirm)).setOnClickListener(this);

		String[] title = _app.getResources().getStringArray(R.array.array_permission_title);
		String[] body = _app.getResources().getStringArray(R.array.array_permission_body);
		// Icons are picked by title position, so the title array must have at most these five
		// entries, and the body array must be at least as long as the title array.
		int[] image = new int[] { R.drawable.ic_call_40, R.drawable.ic_camera_40, R.drawable.ic_download_40, R.drawable.ic_location_40, R.drawable.ic_notification_40 };

		for(int i = 0; i < title.length; i++) {
			PermissionData data = new PermissionData();
			data._idx = i;
			data._title = title[i];
			data._body = body[i]; 

			data._image = image[i];
			data._isNecessary = 0;	// 선택 권한
			
			mPermissionList.add(data);
		}
		
		// API 31 is Android 12, where nearby-device access is a separate runtime permission; this
		// row takes the next index after the array rows.
		if(Build.VERSION.SDK_INT >= 31) {
			PermissionData data = new PermissionData();
			data._idx = mPermissionList.size();
			data._title = _app.getResources().getString(R.string.PERMISSION_TITLE_NEARBY_DEVICES);
			data._body = _app.getResources().getString(R.string.PERMISSION_BODY_LOCATION);
			
			data._image = R.drawable.ic_access_06;
			data._isNecessary = 1;	// 권한 필수
			
			mPermissionList.add(data);
		}
		
		mListAdapter = new PermissionListAdapter(getApplicationContext(), R.layout.permission_list_item, mPermissionList);
		mPermissionListView.setAdapter(mListAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
			case R.id.btn_confirm:
				// While the helper returns 0 or less, the screen stays open and the preference is
				// not set.
				if(Util.RequestBluetoothPermission(this) > 0) {
					Util.setPreference(this, "permission_check", true);
					finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		// Killing the process after finish makes back leave the app instead of returning to an
		// earlier screen.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
