/*
 * Password prompt that sets the "insulin_unlock" preference. onClick compares the trimmed entry
 * with a fixed string and stores the outcome. On a match it reports "cancel" to the listener or
 * dismisses; on a mismatch it shows a toast and stays open.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogPassword extends BaseDialog implements View.OnClickListener {

	private EditText _editPw;
	private SmartlogApp _smartlogApp;
	
	public static DialogPassword newInstance() {
		DialogPassword newFragment = new DialogPassword();

		Bundle args = new Bundle();
		// An empty arguments bundle, since the dialog takes no parameters.
		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_smartlogApp = (SmartlogApp) getActivity().getApplication();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_password);
		dialog.setCancelable(false);
		
		initView(dialog);
		
		return dialog;
	}

	private void initView(Dialog dialog) {
		
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_password).setOnClickListener(this);
		
		_editPw = (EditText) dialog.findViewById(R.id.edt_pw);
	}

	@Override
	public void onClick(View v) {

		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.btn_close:

			// Closing leaves the stored unlock flag as it was.
			if (mListener != null)
				mListener.onDialogFinish(mInstance, "cancel");
			else
				dismiss();
			break;

		case R.id.btn_password:

			String strPw = _editPw.getText().toString().trim();
			
			// An empty entry returns early, so neither the preference nor the keyboard is touched.
			if(strPw.length() == 0) {
				Util.showToast(_smartlogApp, R.string.LoginPopup_10);
				return;
			}

			boolean bUnlock = false;
			if(strPw.equals("isens2015")) bUnlock = true;
			else bUnlock = false;

			// Written on every non-empty attempt, so a wrong entry resets an earlier unlock to
			// false.
			Util.setPreference(getActivity(), "insulin_unlock", bUnlock);

			if(!bUnlock) {
				Util.showToast(_smartlogApp, R.string.LoginPopup_10);
			} else {
				// A correct entry returns the same "cancel" string as the close button, so callers
				// learn of the unlock from the preference.
				if (mListener != null)
					mListener.onDialogFinish(mInstance, "cancel");
				else
					dismiss();
			}
			
			// Reached after both a match and a mismatch, so the keyboard is hidden in either case.
			mgr.hideSoftInputFromWindow(_editPw.getWindowToken(), 0); 
			break;

		default:
			break;
		}
	}

}
