/*
 * Shows a yes/no dialog for a message passed in through its arguments. It reports "true" on
 * confirm, and "false" on cancel or the close icon, to the BaseDialog listener, and dismisses
 * itself in every case.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DialogConfirm extends BaseDialog implements View.OnClickListener {

	public static DialogConfirm newInstance(String msg) {
		DialogConfirm dialog = new DialogConfirm();
		Bundle arg = new Bundle();
		arg.putString("msg", msg);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);

		dialog.setContentView(R.layout.dialog_confirm);
	    dialog.setCancelable(false);

		initView(dialog);
		return dialog;
	}

	private void initView(Dialog dialog) {
		// The message must be set through newInstance: a missing "msg" argument gives null here,
		// and the equals call then throws NullPointerException.
		String msg = getArguments().getString("msg");
		// The confirm button's look is chosen by exact text match: only the two device-deletion
		// questions get the red delete background, and any other message gets the register
		// background.
		if (msg.equals(getString(R.string.ask_ble_device_delete)) || msg.equals(getString(R.string.ask_device_delete))) {
			dialog.findViewById(R.id.btn_confirm).setBackground(getResources().getDrawable(R.drawable.btn_delete_red));
		} else {
			dialog.findViewById(R.id.btn_confirm).setBackground(getResources().getDrawable(R.drawable.btn_register));
		}
		dialog.findViewById(R.id.img_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);
		((TextView) dialog.findViewById(R.id.txt_msg)).setText(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The close icon falls through to the cancel case, so both report "false".
			case R.id.img_cancel    :
			case R.id.btn_cancel    :
				if(mListener!=null) {
					mListener.onDialogFinish(this, "false");
				}
		 		this.dismiss();
		 		break;
			case R.id.btn_confirm   :
				if(mListener!=null) {
					mListener.onDialogFinish(this, "true");
				}
				this.dismiss();
		}
	}
}
