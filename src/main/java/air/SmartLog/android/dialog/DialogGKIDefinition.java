/*
 * Shows a fixed GKI definition layout without a title bar; it takes no arguments, reports nothing
 * to a listener, and dismisses itself when its close icon is pressed.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class DialogGKIDefinition extends BaseDialog implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		// The title feature is removed before setContentView, because the platform requires window
		// features to be requested before content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_gki_definition);
		dialog.setCancelable(false);

		initView(dialog);
		return dialog;
	}

	private void initView(Dialog dialog) {
		dialog.findViewById(R.id.img_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.img_close) {
			this.dismiss();
		}
	}

}
