/*
 * A settings screen for a clinic server, built on shared preferences. Host, port, id and protocol
 * are read from preferences. The checkboxes and the protocol radio write back on each change.
 * showPage shows the login form or the account pane, depending on whether the access-token
 * preference is empty. Login runs SmartLogClinic.login on a worker thread and posts view updates
 * back through _handler. An upload passes this fragment as the callback, and the result arrives in
 * callbackOnPostExecute. Logout clears the stored credentials and switches back to the form.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.util.SmartLogClinic;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/** SmartLog Clinic: the clinic server's address, the doctor's account, and the upload of the readings to it */
public class SmartLogClinicFragment extends BaseContainerFragment implements View.OnClickListener, SmartLogClinic.ClinicSyncInterface {

	private LinearLayout _layout;
	private EditText _edtHost;
	private EditText _edtPort;
	private EditText _edtId;
	private EditText _edtPw;
	/**
	 * Posts work from the login thread onto the main thread, where views may be touched.
	 */
	private Handler _handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_smartlog_clinic, container, false);
		_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Bound to the main looper so that posted runnables run on the UI thread.
		_handler = new Handler(Looper.getMainLooper());
		initView(_layout);

		return _layout;
	}

	private void initView(LinearLayout layout) {
		_edtHost = (EditText) layout.findViewById(R.id.edt_host);
		_edtPort = (EditText) layout.findViewById(R.id.edt_port);
		_edtId = (EditText) layout.findViewById(R.id.edt_id);
		_edtPw = (EditText) layout.findViewById(R.id.edt_pw);

		// Host, port and id are prefilled from preferences. The password field always starts
		// empty.
		_edtHost.setText(Util.getPreference(mActivity, "PREF_IP_SMARTLOG_CLINIC"));
		_edtPort.setText(Util.getPreference(mActivity, "PREF_PORT_SMARTLOG_CLINIC"));
		_edtId.setText(Util.getPreference(mActivity, "PREF_ID_SMARTLOG_CLINIC"));

		RadioGroup protocol = (RadioGroup) layout.findViewById(R.id.radio_group_protocol);
		protocol.check("https://".equals(Util.getPreference(mActivity, "PREF_PROTOCOL_SMARTLOG_CLINIC")) ? R.id.btn_radio_https : R.id.btn_radio_http);
		protocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The whole scheme prefix, "://" included, is stored as the protocol value.
				Util.setPreference(mActivity, "PREF_PROTOCOL_SMARTLOG_CLINIC", checkedId == R.id.btn_radio_https ? "https://" : "http://");
			}
		});

		CheckBox chkAuto = (CheckBox) layout.findViewById(R.id.chk_auto_upload);
		// Both upload flags default to off and are written on each toggle.
		chkAuto.setChecked(Util.getPreferenceBool(mActivity, "PREF_IS_AUTO_UPLOAD_SMARTLOG_CLINIC", false));
		chkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Util.setPreference(mActivity, "PREF_IS_AUTO_UPLOAD_SMARTLOG_CLINIC", isChecked);
			}
		});

		CheckBox chkWifi = (CheckBox) layout.findViewById(R.id.chk_wifi_upload);
		chkWifi.setChecked(Util.getPreferenceBool(mActivity, "PREF_IS_WIFI_UPLOAD_SMARTLOG_CLINIC", false));
		chkWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Util.setPreference(mActivity, "PREF_IS_WIFI_UPLOAD_SMARTLOG_CLINIC", isChecked);
			}
		});

		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		layout.findViewById(R.id.btn_login).setOnClickListener(this);
		layout.findViewById(R.id.btn_upload).setOnClickListener(this);
		layout.findViewById(R.id.btn_logout).setOnClickListener(this);

		showPage();
	}

	/** the login fields, or once logged in the account and the upload */
	private void showPage() {
		// A non-empty access token alone counts as logged in.
		boolean login = Util.getPreference(mActivity, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC").length() > 0;
		_layout.findViewById(R.id.layout_login).setVisibility(login ? View.GONE : View.VISIBLE);
		_layout.findViewById(R.id.layout_upload).setVisibility(login ? View.VISIBLE : View.GONE);
		if (!login) return;

		String ip = Util.getPreference(mActivity, "PREF_IP_SMARTLOG_CLINIC");
		String port = Util.getPreference(mActivity, "PREF_PORT_SMARTLOG_CLINIC");
		String id = Util.getPreference(mActivity, "PREF_ID_SMARTLOG_CLINIC");
		((TextView) _layout.findViewById(R.id.txt_id)).setText(id + " (" + ip + ":" + port + ")");

		// The last upload time is looked up per host, port and id. Zero or less leaves the label
		// blank.
		long last = mApp.getDatabase().queryClinicLastUploadTime(ip, port, id);
		((TextView) _layout.findViewById(R.id.txt_last_upload_time)).setText(last > 0 ? Util.getDate(last, "yyyy-MM-dd HH:mm:ss") : "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				backFragment();
				break;

			case R.id.btn_login:
				// All four values are trimmed; the password is trimmed before it is hashed.
				final String ip = _edtHost.getText().toString().trim();
				final String port = _edtPort.getText().toString().trim();
				final String id = _edtId.getText().toString().trim();
				final String pw = _edtPw.getText().toString().trim();

				// The checks run in the order host, port, id, password. The first empty field
				// shows its toast and stops the login before any progress is shown.
				if (ip.length() == 0) {
					Util.showToast(mApp, R.string.enter_host);
					return;
				}
				if (port.length() == 0) {
					Util.showToast(mApp, R.string.enter_port);
					return;
				}
				if (id.length() == 0) {
					Util.showToast(mApp, R.string.SENSEDIARY_MSG03);
					return;
				}
				if (pw.length() == 0) {
					Util.showToast(mApp, R.string.LoginPopup_10);
					return;
				}

				hideKeypad();
				Util.startLoginProgress(mActivity);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The call gets both the MD5 of the password and the plain password. It
						// runs off the main thread because it talks to the server.
						boolean success = SmartLogClinic.login(mApp, ip, port, id, Util.md5(pw), pw);
						// The login progress ends whether the login succeeded or failed.
						Util.finishLoginProgress(mActivity);
						if (success) {
							// On success, the password field is cleared and the page is switched
							// on the main thread.
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_edtPw.setText("");
									showPage();
								}
							});
						}
						Util.showToast(mApp, success ? R.string.login_succeeded : R.string.SENSEDIARY_MSG06);
					}
				}).start();
				break;

			case R.id.btn_upload:
				// The network check comes before showProgress, so no spinner is left open when
				// offline.
				if (!Util.isAvailableNetwork(mApp)) {
					Util.showToast(mApp, R.string.msg_networkerr);
					return;
				}
				Util.showProgress(mActivity);
				// Returns at once; callbackOnPostExecute closes the progress when the upload ends.
				SmartLogClinic.uploadData(mApp, this);
				break;

			case R.id.btn_logout:
				// The tokens and the password are cleared, but host, port and id stay, so the
				// login form comes back prefilled.
				Util.setPreference(mActivity, "PREF_ACCESS_TOKEN_SMARTLOG_CLINIC", "");
				Util.setPreference(mActivity, "PREF_REFRESH_TOKEN_SMARTLOG_CLINIC", "");
				Util.setPreference(mActivity, "PREF_PW_SMARTLOG_CLINIC", "");
				showPage();
				Util.showToast(mApp, R.string.logout_succeeded);
				break;
		}
	}

	/** end of the upload */
	@Override
	public void callbackOnPostExecute(Boolean result) {
		Util.closeProgress();
		Util.showToast(mApp, result ? R.string.upload_success : R.string.upload_fail);
		// The page is refreshed only if the fragment still has its view when the upload ends.
		if (getView() != null) showPage();
	}
}
