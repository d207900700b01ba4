/*
 * Lets the user pick one of four GKI calculation intervals from radio buttons. When the close icon
 * is pressed, it reports the choice to the BaseDialog listener as an index from 0 to 3.
 * newInstance passes in the starting index, initView maps it to a radio button, and onClick maps
 * the checked button back to an index with the same table.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

public class DialogGKICalculationTime extends BaseDialog implements View.OnClickListener{
	private Dialog mDialog;
	/**
	 * This field is static, so every instance shares it and the most recent newInstance call
	 * decides the preset; it is not kept in the arguments bundle.
	 */
	public static int mTimeIdx;
	private RadioGroup mRadioGroupGKITime;

	/**
	 * GKI 계산 시간 선택 Dialog
	 */
	public static DialogGKICalculationTime newInstance(int timeIdx) {
		mTimeIdx = timeIdx;
		DialogGKICalculationTime dialog = new DialogGKICalculationTime();
		Bundle arg = new Bundle();
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog.setContentView(R.layout.dialog_gki_calculation_time);
	    mDialog.setCancelable(false);

		initView(mDialog);
		return mDialog;
	}

	private void initView(Dialog dialog) {
		dialog.findViewById(R.id.img_close).setOnClickListener(this);
		mRadioGroupGKITime = (RadioGroup) dialog.findViewById(R.id.radiogroup_gki_time);
		// set GKI calculation time
		int checkedId = R.id.radio_5_minutes;
		// Indexes 0 to 3 map to 5, 10 and 30 minutes and 1 hour; any other value leaves the
		// 5-minute default checked.
		switch (mTimeIdx) {
			case 0:
				checkedId = R.id.radio_5_minutes;
				break;
			case 1:
				checkedId = R.id.radio_10_minutes;
				break;
			case 2:
				checkedId = R.id.radio_30_minutes;
				break;
			case 3:
				checkedId = R.id.radio_1_hour;
				break;
		}
		mRadioGroupGKITime.check(checkedId);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.img_close) {
			if(mListener!=null) {
				// If no button is checked, the index stays 0.
				int idx = 0;
				switch (mRadioGroupGKITime.getCheckedRadioButtonId()) {
					case R.id.radio_5_minutes:
						idx = 0;
						break;
					case R.id.radio_10_minutes:
						idx = 1;
						break;
					case R.id.radio_30_minutes:
						idx = 2;
						break;
					case R.id.radio_1_hour:
						idx = 3;
						break;
				}
				mListener.onDialogFinish(DialogGKICalculationTime.this, idx);
			}
	 		this.dismiss();
		}
	}
}
