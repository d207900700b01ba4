/*
 * Builds a plain two-button AlertDialog and reports the answer as a String, not a Boolean, so
 * listeners must compare against "true" and "false".
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

// Asks the question in the string resource; the listener gets "true" for yes and "false" for no.
public class DialogYesNo extends BaseDialog {

	public static DialogYesNo newInstance(int resource) {
		DialogYesNo dialog = new DialogYesNo();
		Bundle arg = new Bundle();
		// The builder uses mResource, a field inherited from BaseDialog, rather than reading this
		// argument itself.
		arg.putInt("resource", resource);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setMessage(mResource)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// With no listener, the click only closes the dialog, because AlertDialog buttons
				// dismiss by default.
				if(mListener!=null) {
					mListener.onDialogFinish(DialogYesNo.this, "true");
				}
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(mListener!=null) {
					mListener.onDialogFinish(DialogYesNo.this, "false");
				}
			}
		}).create();
	}
}
