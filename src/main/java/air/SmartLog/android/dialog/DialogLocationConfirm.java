/*
 * Shows a message with confirm and cancel choices, reports the choice to the listener as the
 * string "true" or "false", then dismisses itself. The message goes through the fragment arguments
 * into a static field that initView reads. The dialog is not cancelable, so only its three click
 * targets close it.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DialogLocationConfirm extends BaseDialog implements View.OnClickListener
{
	/**
	 * Static, so all instances share one value; the text shown is whatever the latest onCreate
	 * stored.
	 */
	public static String _msg;

	public DialogLocationConfirm()
	{
	}

	public static DialogLocationConfirm newInstance(String msg)
	{
		DialogLocationConfirm frag = new DialogLocationConfirm();

		Bundle args = new Bundle();
		args.putString("contents", msg);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			_msg = getArguments().getString("contents");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_location_confirm);
		dialog.setCancelable(false);

		initView(dialog);

		return dialog;
	}

	private void initView(Dialog dialog)
	{
		dialog.findViewById(R.id.img_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);

		TextView content = (TextView) dialog.findViewById(R.id.txt_msg);
		content.setText(_msg);
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();

		switch (id)
		{
			case R.id.img_cancel:
			case R.id.btn_cancel:
			{
				// The close icon and the cancel button both count as declining; the listener is
				// told before the dialog is dismissed.
				if (null != mListener)
					mListener.onDialogFinish(this, "false");
				dismiss();
				break;
			}
			case R.id.btn_confirm:
			{
				if (null != mListener)
					mListener.onDialogFinish(this, "true");
				dismiss();

				break;
			}
		}
	}
}
