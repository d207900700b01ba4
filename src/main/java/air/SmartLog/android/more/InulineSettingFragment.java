/*
 * Lets the user edit two insulin calculation settings, a carbohydrate ratio and a sensitivity
 * value, and saves them to preferences after a yes/no confirmation. initView loads the stored
 * values and attaches watchers that roll back an entry above its cap. onResume sets the unit
 * labels and keyboard type from mConfig. The confirm button runs validate, then the dialog, then
 * saveConfig. Sensitivity is stored in mg/dL; when the configured unit is mmol/L it is divided by
 * 18.016 for display and multiplied back on save.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InulineSettingFragment extends BaseContainerFragment implements View.OnClickListener {

	/*UI View*/
	private EditText _edit_carb_ratio;
	private EditText _edit_sensitivity;
	private TextView _text_glucose_unit;
	
	/**
	 * Shared by both text watchers: while true, the next afterTextChanged call in either field
	 * only clears it and skips the check. It is set before each rollback setText, so the restored
	 * text is not checked a second time.
	 */
	private boolean disabledChange = true;
	private TextView _txt_setting_glucose_unit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_more_insulin, container, false);

		initView(rootView);
		return rootView;
	}

	private void initView(LinearLayout view) {

		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_confirm).setOnClickListener(this);

		_edit_carb_ratio = (EditText) view.findViewById(R.id.edt_insulin_setting_carb);
		_edit_sensitivity = (EditText) view.findViewById(R.id.edt_insulin_setting_ratio);
		_text_glucose_unit = (TextView) view.findViewById(R.id.txt_glucose_unit);
		_txt_setting_glucose_unit = (TextView) view.findViewById(R.id.txt_setting_ratio);
		
		_edit_carb_ratio.setText(Util.getPreference(getActivity(), "insulin_cal_carb_ratio"));
		_edit_carb_ratio.addTextChangedListener(new TextWatcher() {
			// Holds the field's text from before the current edit; this is the value restored when
			// the new one is too large.
			private String beforeText;
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				beforeText = arg0.toString();
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(disabledChange) {
					disabledChange = false;
				}else{
					String val = s.toString();
					
					if(val.length() > 0) {
						try {
							double d = Double.parseDouble(val);
							// Caps the carb ratio at 500. Typing a digit that turns "50" into
							// "501" parses to 501, so the text reverts to "50" and the cursor
							// moves to the end. Text that fails to parse is left as typed.
							if(d > 500) {
								disabledChange = true;
								_edit_carb_ratio.setText(beforeText);
								_edit_carb_ratio.setSelection(_edit_carb_ratio.length());
							}
						}catch(NumberFormatException e) { }
					}
				}
			}
		});
		

		// The stored value is in mg/dL and defaults to 0. For mg/dL it is shown truncated to an
		// int. For mmol/L it is divided by 18.016 and rounded to one decimal: 50 gives
		// 50*10/18.016 = 27.75, which rounds to 28 and shows as 2.8.
		float cal_sensitivity = Util.getPreferenceFloat(getActivity(), "insulin_cal_sensitivity",  0.0f);
		_edit_sensitivity.setText(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ?
				String.valueOf((int)cal_sensitivity) : 
					String.valueOf((double)Math.round(cal_sensitivity * 10 / 18.016) / 10)
		);
		_edit_sensitivity.addTextChangedListener(new TextWatcher() {
			private String beforeText;
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	
				beforeText = arg0.toString();
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(disabledChange) {
					disabledChange = false;
				}else{
					String val = s.toString();
					
					if(val.length() > 0) {
						try {
							double d = Double.parseDouble(val);
							// Same rollback as the carb ratio, but the cap is
							// mApp.getMaxGlucose(), compared with the number as typed in the
							// current display unit.
							if(d > mApp.getMaxGlucose()) {
								disabledChange = true;
								_edit_sensitivity.setText(beforeText);
								_edit_sensitivity.setSelection(_edit_sensitivity.length());
							}
						}catch(NumberFormatException e) { }
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		// Runs on every resume, so the labels and keyboard type follow the current mConfig unit
		// each time the screen is shown.
		_text_glucose_unit.setText(mConfig._s_glucose_unit);
		_txt_setting_glucose_unit.setText(getResources().getString(R.string.INSULIN_SETTING_RATIO_CONTENTS,mConfig._s_glucose_unit));
		_edit_carb_ratio.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Only mmol/L allows a decimal point; mg/dL sensitivity is entered as a whole number.
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {

			_edit_sensitivity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		}else{
			
			_edit_sensitivity.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	@Override
	public void onClick(View arg0) {
		
		switch (arg0.getId()) {
		case R.id.btn_back:
			// Hides the keyboard before leaving so it does not stay open over the previous screen.
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_edit_carb_ratio.getWindowToken(), 0);
			backFragment();
			break;
		case R.id.btn_confirm:
			// Nothing is saved unless validate passes and the user answers yes; the dialog reports
			// yes as the string "true".
			if(validate()) {
				DialogYesNo dialog = DialogYesNo.newInstance(R.string.TARGET_MSG01);
				dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
					
					@Override
					public void onDialogFinish(BaseDialog dlg, Object results) {
						if("true".equals((String) results)) {
							saveConfig();
						}
					}
				});
				dialog.show(mActivity.getFragmentManager(), "dialog");
			}
			
			break;
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure, showing a toast. The order is:
	 * blank carb ratio, blank sensitivity, then sensitivity that fails to parse or lies outside
	 * mApp's min and max glucose, with both bounds allowed. Sensitivity messages differ by unit.
	 * The carb ratio is only checked for being non-blank. Returns true when every check passes.
	 */
	private boolean validate() {
		
		if(_edit_carb_ratio.getText().toString().trim().length() == 0) {
			Util.showToast(mActivity, R.string.ERROR_INSULIN_CARB_RATIO);
			return false;
		}else if(_edit_sensitivity.getText().toString().trim().length() == 0) {
			if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
			else Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
			return false;
		}else{
			String val = _edit_sensitivity.getText().toString().trim();
			if(val.length() > 0) {
				try {
					double d = Double.parseDouble(val);
					if(d < mApp.getMinGlucose() || d > mApp.getMaxGlucose()) {
						if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
						else Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
						_edit_sensitivity.requestFocus();
						return false;
					}
				}catch(NumberFormatException e) {
					if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) Util.showToast(mActivity, R.string.DataSaveSuccessPopup_10);
					else Util.showToast(mActivity, R.string.DataSaveSuccessPopup_11);
					_edit_sensitivity.requestFocus();
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Writes the carb ratio as its raw text and the sensitivity as a float in mg/dL. An empty
	 * sensitivity leaves the stored value unchanged, and text that fails to parse is saved as 0.
	 * For mmol/L, 2.8 is saved as round(2.8*18.016) = round(50.4448) = 50.
	 */
	private void saveConfig() {
		Util.setPreference(getActivity(), "insulin_cal_carb_ratio", _edit_carb_ratio.getText().toString());
		float sensitivity = 0;
		if(_edit_sensitivity.getText().length() > 0) {
			try {
				sensitivity = Float.parseFloat(_edit_sensitivity.getText().toString());
			}catch(NumberFormatException e) { }
			//mmol/L入力はmg/dLに換算して保存する
			if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL) {
				Util.setPreference(getActivity(), "insulin_cal_sensitivity", (float)Math.round(sensitivity * 18.016));
			}else{
				Util.setPreference(getActivity(), "insulin_cal_sensitivity", sensitivity);
			}
		}
		// After saving, a toast confirms the change, the keyboard is hidden and the fragment
		// returns to the previous screen.
		Util.showToast(mApp, R.string.TARGET_MSG02);
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_edit_sensitivity.getWindowToken(), 0);
		
		backFragment();
	}
	
	
}
