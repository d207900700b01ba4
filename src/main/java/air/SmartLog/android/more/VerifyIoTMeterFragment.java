/*
 * A screen with one number field that runs one of three cloud actions on a meter, picked by the
 * mode from newInstance's arguments. OK passes the trimmed number to VerifyTask. Its
 * doInBackground makes the SmartLogCloud calls and the matching database changes and broadcasts.
 * Its onPostExecute closes the progress, shows the result and navigates. Local changes happen only
 * after the cloud calls for that mode have succeeded.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AccessoryData;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * IoT 측정기 인증: 측정기의 인증 번호 (QR 코드로 읽었으면 그 값) 로
 * 0: 내 계정에 등록, 1: 다른 서비스와의 연결 해제, 2: 모든 연결 해제
 */
public class VerifyIoTMeterFragment extends BaseContainerFragment implements View.OnClickListener {
	/**
	 * 0 and 1 have their own branches; any other value takes the default branch of doInBackground.
	 */
	private int _mode;
	private DBProc mDb;
	private EditText _edtNumber;

	public static final VerifyIoTMeterFragment newInstance(int mode) {
		VerifyIoTMeterFragment fragment = new VerifyIoTMeterFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_verify_iot_meter, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Without arguments, the mode stays 0.
		if (getArguments() != null) {
			_mode = getArguments().getInt("mode");
		}
		mDb = mApp.getDatabase();

		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		_edtNumber = (EditText) view.findViewById(R.id.edt_verification_number);

		// Only mode 0 prefills the field, from the "iot_verification_number" preference.
		if (_mode == 0) {
			((TextView) view.findViewById(R.id.txt_register_msg)).setText(R.string.iot_register_guide_1);
			// QR 코드로 읽은 인증 번호
			_edtNumber.setText(Util.getPreference(mActivity, "iot_verification_number"));
		} else {
			((TextView) view.findViewById(R.id.txt_register_msg)).setText(_mode == 1 ? R.string.disconnect_other_services : R.string.disconnect_all_connections);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		case R.id.btn_ok:
			String number = _edtNumber.getText().toString().trim();
			// An empty number shows the guide text and runs nothing.
			if (number.length() == 0) {
				Util.showToast(mActivity, R.string.iot_register_guide_1);
				return;
			}
			hideKeypad();
			// The thread-pool executor runs the task in parallel instead of queuing it behind
			// other AsyncTasks.
			new VerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, number);
			break;
		}
	}

	class VerifyTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Util.showProgress(mActivity);
		}

		@Override
		protected Boolean doInBackground(String... number) {
			// Case 0 does not use this value; it reads the serial again after registerIoTDevice
			// returns.
			String serial = Util.getPreference(mActivity, "iot_device_serial_number");
			switch (_mode) {
			case 0:
				// A failed registration returns before any local change.
				if (!SmartLogCloud.registerIoTDevice(mActivity, number[0])) return false;
				// 등록된 측정기 (종류는 지원 기기 목록에서 채워진다)
				AccessoryData data = new AccessoryData();
				data._serial = Util.getPreference(mActivity, "iot_device_serial_number");
				data._product_id = "caresens_n_iot";
				mDb.insertDevice(data);
				// The saved number is cleared so that a later visit does not prefill it.
				Util.setPreference(mActivity, "iot_verification_number", "");
				mActivity.sendBroadcast(new Intent("air.SmartLog.android.INTENT_IOT_DEVICE_EXIST"));
				return true;
			case 1:
				return SmartLogCloud.unRegisterIoTOtherServices(mActivity, serial, number[0]);
			default:
				// Short-circuit: if unlinking the other services fails, unregisterIoTDevice is not
				// attempted. Both calls must succeed before the local record is deleted.
				if (!SmartLogCloud.unRegisterIoTOtherServices(mActivity, serial, number[0]) || !SmartLogCloud.unRegisterIoTDevice(mActivity, serial)) return false;
				mDb.deleteDevice(serial);
				// The "unexist" broadcast is sent only when no registered IoT device remains after
				// the delete.
				if (!mDb.hasRegisteredIoTDevice()) {
					mActivity.sendBroadcast(new Intent("air.SmartLog.android.INTENT_IOT_DEVICE_UNEXIST"));
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Util.closeProgress();
			if (!result) {
				// A failure in mode 0 reports a registration failure; a failure in any other mode
				// reports a disconnection failure.
				Util.showToast(mActivity, _mode == 0 ? R.string.iot_registration_fail : R.string.disconnection_fail);
			} else if (_mode == 1) {
				Util.showToast(mActivity, R.string.disconnect_other_services_success);
				backFragment();
			} else {
				Util.showToast(mActivity, _mode == 0 ? R.string.iot_registration_success : R.string.disconnect_all_connections_success);
				mActivity.switchAccessoryList(new AccessoryFragment());
			}
		}
	}
}
