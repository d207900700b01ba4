/*
 * Login screen for a remote sync account. The credentials and the auto-sync choice are kept in
 * preferences. initView fills the fields from stored values and saves the auto-sync checkbox on
 * every change. The login button validates the input, then runs MendorBalance.login on a
 * background thread, showing progress and a toast for the result. Credentials are saved only after
 * a successful result, a failed login unchecks auto sync, and the agreement button opens the
 * agreement screen in view-only mode.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.MendorBalance;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MendorBalanceFragment extends BaseContainerFragment implements View.OnClickListener {

	private SmartlogApp _app;
	
	/*UI View*/
	private EditText _edtId;
	private EditText _edtPw;
	private CheckBox _chkAuto;
	private Button _btnViewAgree;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_more_mendor_balance, container, false);

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				/* 下のLayoutへのTouch Eventを横取りする */
				return true;
			}
		});
		_app = (SmartlogApp)getActivity().getApplication();
		initView(rootView);
		return rootView;
	}
	
	private void initView(LinearLayout view) {
		
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		_edtId = (EditText) view.findViewById(R.id.edt_id);
		_edtPw = (EditText) view.findViewById(R.id.edt_pw);
		_chkAuto = (CheckBox) view.findViewById(R.id.chk_auto_sync);
		_btnViewAgree = (Button) view.findViewById(R.id.btn_view_agreement);
		_btnViewAgree.setOnClickListener(this);
		
		// The checkbox is set before its listener is attached, so restoring the stored state does
		// not write it back.
		boolean mendor_auto_check = Util.getPreferenceBool(getActivity(), "mendor_auto_check", false);
		_chkAuto.setChecked(mendor_auto_check);
		
		_chkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				//Mendorチェックボックス
				Util.setPreference(getActivity(), "mendor_auto_check", isChecked);
			}
		});
		
		view.findViewById(R.id.btn_login).setOnClickListener(this);
		
		// Both fields start from the credentials saved as preference strings after the last
		// successful login.
		_edtId.setText(Util.getPreference(getActivity(), "mendor_auto_save_id"));
		_edtPw.setText(Util.getPreference(getActivity(), "mendor_auto_save_pw"));
	}
	
	@Override
	public void onClick(View arg0) {
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (arg0.getId()) {
		case R.id.btn_back:
			
			//前画面へ
			backFragment();
			// Saves the checkbox state again on the way out, then asks MainActivity to update its
			// tabs.
			Util.setPreference(getActivity(), "mendor_auto_check", _chkAuto.isChecked());
			((MainActivity)getActivity()).updateTab();
			
			break;
		case R.id.btn_login:
			
			final String id = _edtId.getText().toString().trim();
			final String pw = _edtPw.getText().toString().trim();
			
            // Both values are trimmed first, so all-space input counts as empty. ID is checked
            // before password, so only one toast shows.
            if(id.length() == 0) {
            	
            	Util.showToast(_app, R.string.SENSEDIARY_MSG03);
            	return;
            	
            }
            
            if(pw.length() == 0) {
            	
            	Util.showToast(_app, R.string.LoginPopup_10);
            	return;
            	
            }
            
            imm.hideSoftInputFromWindow(_edtId.getWindowToken(), 0);
            
			// Login runs off the UI thread. Looper.prepare gives this thread a Looper so toasts
			// can be created from it, and views are only touched through post.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					Looper.prepare();
					try {
						Util.startLoginProgress(getActivity());
						// Every success result (login, import or export) is handled the same way:
						// the trimmed credentials and the checkbox state are saved. Import and
						// export failures both show the same sync-failed toast.
						switch(MendorBalance.login(getActivity(), id, pw)){
						
						case login_fail:
							
							Util.showToast(_app, R.string.SENSEDIARY_MSG06);
							// post runs the uncheck on the UI thread; it also fires the checkbox
							// listener, which stores false.
							_chkAuto.post(new Runnable() {
								@Override
								public void run() {
									_chkAuto.setChecked(false);
								}
							});
						    break;
						case export_success:
						case import_success:
						case login_success:
							
							Util.showToast(_app, R.string.sync_succeeded);
							Util.setPreference(getActivity(), "mendor_auto_save_id", id);
			            	Util.setPreference(getActivity(), "mendor_auto_save_pw", pw);
			            	Util.setPreference(getActivity(), "mendor_auto_check", _chkAuto.isChecked());
							break;
							
						case export_fail:
							
							Util.showToast(_app, R.string.sync_failed);
							break;
							
						case import_fail:
							
							Util.showToast(_app, R.string.sync_failed);
							break;
								
						}
					}catch (Exception e) { e.getMessage(); }
					
					// Progress is finished whether or not login threw, because the exception is
					// swallowed above. The thread's Looper is then quit.
					Util.finishLoginProgress(getActivity());
					Looper.myLooper().quit();
					
				}
			}).start();
			break;
			
			case R.id.btn_view_agreement:
				
				//Mendor契約画面へ
				switchFragment(MendorBalanceAgreeFragment.newInstance(true));
			
			break;
		}
	}

}
