/*
 * Shows a bolus insulin calculation. The target glucose, current glucose and carbohydrate amount
 * arrive as strings in the fragment arguments, and the carb ratio and sensitivity come from stored
 * preferences. onCreateDialog finds the views, then calculateInsulin parses each value, converts
 * glucose values to the user's unit and writes two texts: the inputs, and the formula with its
 * result. Back and outside touches don't close it; only the cancel view does.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.util.Util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DialogInsulinInfo extends BaseDialog implements View.OnClickListener
{
	private TextView _infoInput;
	private TextView _infoCal;

	/**
	 * Raw argument strings, treated as mg/dL; calculateInsulin converts them when the user's unit
	 * is not mg/dL.
	 */
	private String _targetGlucose;
	private String _glucose;
	private String _carb;

	public DialogInsulinInfo()
	{
	}

	public static DialogInsulinInfo newInstance(String targetGlucose, String glucose, String carb)
	{
		DialogInsulinInfo frag = new DialogInsulinInfo();

		Bundle args = new Bundle();
		args.putString("insulin_target_glucose", targetGlucose);
		args.putString("insulin_glucose", glucose);
		args.putString("insulin_carb", carb);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			_targetGlucose = getArguments().getString("insulin_target_glucose");
			_glucose = getArguments().getString("insulin_glucose");
			_carb = getArguments().getString("insulin_carb");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_insulin_info_cal);
		dialog.setCancelable(false);

		initView(dialog);
		// Has to run after initView, because calculateInsulin writes into the two TextViews that
		// initView looks up.
		calculateInsulin();

		return dialog;
	}

	private void initView(Dialog dialog)
	{
		dialog.findViewById(R.id.action_cancel).setOnClickListener(this);

		_infoInput = (TextView) dialog.findViewById(R.id.txt_insulin_info_input);
		_infoCal = (TextView) dialog.findViewById(R.id.txt_insulin_info_cal);
	}

	private void calculateInsulin()
	{
		UserConfig userConfig = ((SmartlogApp) getActivity().getApplication()).getUserConfig();

		Double target_glucose = 0.0;
		Double c_gl;
		Double carb = 0.0;
		Double rate;
		Double sensitivity;

		try
		{
			// A ratio that can't be parsed becomes 0, which later blanks the calculation text.
			rate = Double.parseDouble(Util.getPreference(getActivity(), "insulin_cal_carb_ratio"));
		}
		catch (NumberFormatException e)
		{
			rate = 0.0;
		}

		float _sensitivity = Util.getPreferenceFloat(getActivity(), "insulin_cal_sensitivity", 0);
		try
		{
			String r_sensitivity;
			// In mg/dL the int cast drops any fraction, so 45.7 becomes 45.
			if (userConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
				r_sensitivity = String.valueOf((int) _sensitivity);
			else
			{
				// mg/dL -> mmol/L, rounded to one decimal
				double s = (_sensitivity * 10) / 18.016;
				// Multiplying by 10 before rounding and dividing by 10 after keeps one decimal: 50
				// mg/dL gives 500 / 18.016 = 27.75, rounded to 28, so 2.8.
				s = Math.round(s);
				s = s / 10.0;
				r_sensitivity = String.valueOf(s);
			}
			sensitivity = Double.parseDouble(r_sensitivity);
		}
		catch (NumberFormatException e)
		{
			sensitivity = 0.0;
		}

		try
		{
			if (userConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
				target_glucose = Double.parseDouble(_targetGlucose);
			else
			{
				// Same one-decimal conversion: a target of 120 gives 1200 / 18.016 = 66.6, rounded
				// to 67, so 6.7.
				double s = (Double.parseDouble(_targetGlucose) * 10) / 18.016;
				s = Math.round(s);
				target_glucose = s / 10.0;
			}
		}
		catch (NumberFormatException e)
		{
			target_glucose = 0.0;
		}

		try
		{
			if (userConfig._glucose_unit == UNIT.GLUCOSE.MGDL)
				c_gl = Double.parseDouble(_glucose);
			else
			{
				double s = (Double.parseDouble(_glucose) * 10) / 18.016;
				s = Math.round(s);
				c_gl = s / 10.0;
			}
		}
		catch (NumberFormatException e)
		{
			c_gl = 0.0;
		}

		try
		{
			// On a bad carb value carb keeps its initial 0.0, so only the carb term becomes zero.
			carb = Double.parseDouble(_carb);
		}
		catch (NumberFormatException e)
		{
		}

		// The correction dose is (current - target) / sensitivity and the meal dose is carb /
		// ratio. Example in mg/dL: glucose 200, target 120, sensitivity 40 gives 2 units; 60 carb
		// at ratio 10 gives 6; total 8. Below target the correction is negative and lowers the
		// total.
		Double c_glucose_carb = c_gl - target_glucose;
		Double c_insulin_units = c_glucose_carb / sensitivity;
		Double c_num_carb = carb / rate;
		Double c_total = c_num_carb + c_insulin_units;

		// The sign only labels the comparison in the formula text; it does not change any number.
		String sign = "<=";
		if (c_gl > target_glucose)
			sign = ">";

		_infoInput.setText(getResources().getString(R.string.INSULIN_INPUT_DATA_CONTENTS, rate, sensitivity + " " + userConfig._s_glucose_unit,
				target_glucose + " " + userConfig._s_glucose_unit, c_gl + " " + userConfig._s_glucose_unit, carb));
		// Dividing a double by zero gives Infinity or NaN instead of throwing, so when either
		// divisor is 0 the formula text is blanked, while the inputs above are still shown.
		if (rate == 0 || sensitivity == 0)
		{
			_infoCal.setText("");
			return;
		}
		_infoCal.setText(getResources().getString(R.string.INSULIN_CAL_CONTENTS, c_gl + " " + userConfig._s_glucose_unit, target_glucose + " " + userConfig._s_glucose_unit,
				sensitivity + " " + userConfig._s_glucose_unit, c_gl, sign, target_glucose, c_insulin_units, c_insulin_units, c_insulin_units, carb, rate, c_insulin_units, c_num_carb,
				c_insulin_units, c_total));
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.action_cancel)
		{
			// With a listener set, the dialog is not dismissed here; it dismisses itself only when
			// there is no listener.
			if (null != mListener)
				mListener.onDialogFinish(mInstance, "cancel");
			else
				dismiss();
		}
	}
}
