/*
 * Shows a dialog with cancel and download buttons and tells the BaseDialog listener which one was
 * pressed, as "cancel" or "download".
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class DialogDownloadRequest extends BaseDialog implements View.OnClickListener{

	public static DialogDownloadRequest newInstance(int msg) {
		DialogDownloadRequest dialog = new DialogDownloadRequest();
		Bundle arg = new Bundle();
		arg.putInt("resource", msg);
		dialog.setArguments(arg);
		return dialog;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

		dialog.setContentView(R.layout.dialog_download_request);
	    dialog.setCancelable(false);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_download).setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel    :
				if(mListener!=null) {
					mListener.onDialogFinish(DialogDownloadRequest.this, "cancel");
				}
				dismiss();
				break;
			case R.id.btn_download  :
				// Both buttons dismiss the dialog whether or not a listener is set; the listener
				// only adds the reported choice.
				if(mListener!=null) {
					mListener.onDialogFinish(DialogDownloadRequest.this, "download");
					dismiss();
				} else {
					dismiss();
				}
				break;
		}
	}
}
