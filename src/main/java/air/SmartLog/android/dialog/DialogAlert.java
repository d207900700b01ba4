/*
 * Shows an alert whose message is a string resource, with a single confirm button that reports
 * back through the listener held by BaseDialog.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogAlert extends BaseDialog {
	
	public static DialogAlert newInstance(int resource) {
		DialogAlert dialog = new DialogAlert();
		Bundle arg = new Bundle();
		arg.putInt("resource", resource);
		dialog.setArguments(arg);
		return dialog;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// When the dialog is rebuilt from saved state, the message resource comes from the
		// "resource" key; otherwise the value already in mResource is used.
		if(savedInstanceState!=null) {
			mResource = savedInstanceState.getInt("resource");
		}

		return new AlertDialog.Builder(getActivity())
		.setMessage(mResource)
		.setCancelable(true)
		.setNegativeButton(R.string.CONFIRM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// With a listener, the result "false" is handed over and closing is left to the
				// listener; without one, the button just dismisses the dialog.
				if(mListener!=null) {
					mListener.onDialogFinish(DialogAlert.this, "false");
				} else {
					dialog.dismiss();
				}
			}
		}).create();
	}
	
	public void doUIProcess(int callCode, String msg) {
	}

	

}
