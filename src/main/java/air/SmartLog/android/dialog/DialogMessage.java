/*
 * Result popup. newInstance stores a message and a success flag in the fragment arguments, and
 * initView reads them back to set the text and pick the complete or the failure icon. The OK
 * button reports "true" to the base dialog's listener when one is attached, then always dismisses.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogMessage extends BaseDialog implements View.OnClickListener {

	public static DialogMessage newInstance(String msg, boolean isSuccess) {
		DialogMessage newFragment = new DialogMessage();

		Bundle args = new Bundle();
		args.putString("msg", msg);
		args.putBoolean("isSuccess", isSuccess);
		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_message);
		dialog.setCancelable(false);
		
		// Drops the theme's window background so only the layout's own drawing shows.
		dialog.getWindow().setBackgroundDrawable(null);
		
		initView(dialog);
		
		return dialog;
	}

	private void initView(Dialog dialog) {

		dialog.findViewById(R.id.btn_ok).setOnClickListener(this);
		TextView tv = (TextView) dialog.findViewById(R.id.txt_message);
		// getArguments() must be non-null, which holds when the dialog is created through
		// newInstance.
		tv.setText(getArguments().getString("msg"));
		
		if(getArguments().getBoolean("isSuccess")) {
			ImageView img = (ImageView) dialog.findViewById(R.id.img_result);
			img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_complete_60));
		} else {
			ImageView img = (ImageView) dialog.findViewById(R.id.img_result);
			img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_failure_60));
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_ok:
			
			if (mListener != null)
				mListener.onDialogFinish(this, "true");
			dismiss();
			break;
			
		default:
			break;
		}
	}

}
