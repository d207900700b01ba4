/*
 * Shows a SensDiary login dialog, then imports readings into the local database or exports them,
 * according to the action argument. onClick checks the fields, saves the remember choices, sends a
 * login request (api 7) and, when its reply has status "completed", chains the import request (api
 * 9) or the export request (api 11). The progress spinner shown before login is closed by
 * whichever callback ends the chain. finish reports "cancel", "import" or "export" to the dialog
 * listener, or only dismisses the dialog when there is none.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.http.SensdiaryService;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** SensDiary login, then the import ("import") or export ("export") of the readings */
public class DialogSensdiaryLogin extends BaseDialog implements View.OnClickListener {

	private SmartlogApp _app;
	private DBProc _db;

	/**
	 * Only "import" selects the import; any other value, null included, leads to the export.
	 */
	private String _action;
	private EditText mEdtId;
	private EditText mEdtPw;
	private CheckBox mChkId;
	private CheckBox mChkPw;

	public static DialogSensdiaryLogin newInstance(String action) {
		DialogSensdiaryLogin newFragment = new DialogSensdiaryLogin();

		Bundle args = new Bundle();
		args.putString("action", action);

		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			_action = getArguments().getString("action");

		_app = (SmartlogApp) getActivity().getApplication();
		_db = _app.getDatabase();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_sensdiary_login);
		// Not cancelable, so the dialog closes only through its buttons, which save the remember
		// choices first.
		dialog.setCancelable(false);

		initView(dialog);

		return dialog;
	}

	private void initView(Dialog dialog) {
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_login).setOnClickListener(this);

		mEdtId = (EditText) dialog.findViewById(R.id.edt_id);
		mEdtPw = (EditText) dialog.findViewById(R.id.edt_pw);

		mChkId = (CheckBox) dialog.findViewById(R.id.chk_saveid);
		mChkPw = (CheckBox) dialog.findViewById(R.id.chk_savepwd);

		// The password can be remembered only with the ID; unchecking the ID box also unchecks the
		// password box.
		mChkId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mChkPw.setEnabled(isChecked);
				if(!isChecked) mChkPw.setChecked(false);
			}
		});

		boolean bIdCheck = Util.getPreferenceBool(getActivity(), "sensdiary_id_check", false);
		boolean bPwCheck = Util.getPreferenceBool(getActivity(), "sensdiary_pw_check", false);

		// Setting the ID box first fires the listener above, so the password box's enabled state
		// follows the saved ID choice.
		mChkId.setChecked(bIdCheck);
		mChkPw.setChecked(bPwCheck);

		if(bIdCheck) mEdtId.setText(Util.getPreference(getActivity(), "sensdiary_save_id"));
		if(bPwCheck) mEdtPw.setText(Util.getPreference(getActivity(), "sensdiary_save_pw"));
	}

	/** the ID and password as the boxes say */
	private void saveLogin(String id, String pw) {
		Util.setPreference(getActivity(), "sensdiary_id_check", mChkId.isChecked());
		Util.setPreference(getActivity(), "sensdiary_pw_check", mChkPw.isChecked());
		// An empty string replaces the stored value when its box is unchecked, erasing it.
		Util.setPreference(getActivity(), "sensdiary_save_id", mChkId.isChecked() ? id : "");
		Util.setPreference(getActivity(), "sensdiary_save_pw", mChkPw.isChecked() ? pw : "");
	}

	@Override
	public void onClick(View v) {
		final String strId = mEdtId.getText().toString().trim();
		final String strPw = mEdtPw.getText().toString().trim();

		switch (v.getId()) {
		case R.id.btn_close:
			// Closing still stores the remember choices and the typed values they cover.
			saveLogin(strId, strPw);
			finish("cancel");
			break;

		case R.id.btn_login:
			if(strId.length() == 0) {
				Util.showToast(_app, R.string.SENSEDIARY_MSG03);
				return;
			}

			if(strPw.length() == 0) {
				Util.showToast(_app, R.string.LoginPopup_10);
				return;
			}

			// Stored only after both fields pass the checks above.
			saveLogin(strId, strPw);
			((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEdtId.getWindowToken(), 0);

			// The spinner stays up through the chained request and is closed in its callback, or
			// here below on a failed login.
			Util.showProgress(getActivity());
			SensdiaryService service = new SensdiaryService(getActivity(), strId, strPw);
			service.addParam("id", strId);
			service.addParam("pw", strPw);
			service.execute(7, new SensdiaryService.OnCompleteListener() {
				@Override
				public void onComplete(int api, String result) {
					if(!isCompleted(result)) {
						Util.closeProgress();
						Util.showToast(_app, R.string.SENSEDIARY_MSG06);
					} else if("import".equals(_action)) {
						importData(strId, strPw);
					} else {
						exportData(strId, strPw);
					}
				}
			});
			break;

		default:
			break;
		}
	}

	private void finish(String result) {
		if (mListener != null)
			mListener.onDialogFinish(mInstance, result);
		else
			dismiss();
	}

	private static boolean isCompleted(String result) {
		// A null or unparsable reply yields null here, which counts as not completed.
		Hashtable<String, String> res = Util.toHashtable(result);
		return res != null && "completed".equals(res.get("status"));
	}

	/** the readings of the session's diary into the database */
	private void importData(String id, String pw) {
		new SensdiaryService(getActivity(), id, pw).execute(9, new SensdiaryService.OnCompleteListener() {
			@Override
			public void onComplete(int api, String result) {
				Util.closeProgress();
				// The dialog stays open after a failed import so the user can retry.
				if(isCompleted(result) && parsingResult(result)) {
					Util.showToast(_app, R.string.sync_succeeded);
					finish("import");
				} else Util.showToast(_app, R.string.sync_failed);
			}
		});
	}

	/** every reading to the diary (JSON, ver 3) */
	private void exportData(String id, String pw) {
		// Exported in the user's glucose unit; with no rows no request is sent.
		ArrayList<GlucoseDataEx> list = _db.export(_app.getUserConfig()._glucose_unit);
		if(list == null || list.size() == 0) {
			Util.closeProgress();
			Util.showToast(_app, R.string.SENSEDIARY_MSG05);
			return;
		}

		new SensdiaryService(getActivity(), id, pw).execute(11, list, new SensdiaryService.OnCompleteListener() {
			@Override
			public void onComplete(int api, String result) {
				Util.closeProgress();
				if(isCompleted(result)) {
					Util.showToast(_app, R.string.SENSEDIARY_MSG04);
					finish("export");
				} else Util.showToast(_app, R.string.sync_failed);
			}
		});
	}

	/** the rows of "data", in the form SensdiaryService.makeExportJSON writes them */
	private boolean parsingResult(String result) {
		try {
			// A reply without "data" throws, and the method returns false without storing
			// anything.
			JSONArray rows = new JSONObject(result).getJSONArray("data");
			List<String> insulins = Arrays.asList(_app.getResources().getStringArray(R.array.array_insuline));
			ArrayList<GlucoseDataEx> list = new ArrayList<GlucoseDataEx>();

			for(int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				GlucoseDataEx data = new GlucoseDataEx();
				data._device_id = "SensDiary";
				data._manual = "N";
				data._createdate = Util.getTimeMillis(row.getString("date") + " " + row.getString("time"), "yyyy-MM-dd HH:mm:ss");
				data._createdate_iso8601 = Util.getCloudDate(data._createdate);

				JSONObject glu = row.optJSONObject("glu");
				if(glu != null) {
					data._glucose_data = glu.optDouble("val", 0);
					// "hypo" gives -1, "hyper" gives 1, anything else 0.
					data._flag_hilow = "hypo".equals(glu.optString("high_low")) ? -1 : "hyper".equals(glu.optString("high_low")) ? 1 : 0;
					data._flag_cs = "cs".equals(glu.optString("control_solution")) ? 1 : 0;
					// the time code (eat_g) gives the event and the meal or fasting flag
					_app.checkSensDiaryGlucoseData(data, glu.optString("eat_g", ""));
				}

				JSONObject ktn = row.optJSONObject("ktn");
				// A ketone object without "val" stores -1.
				if(ktn != null) data._ketone_data = ktn.optDouble("val", -1);

				JSONObject bprss = row.optJSONObject("bprss");
				if(bprss != null) {
					// kPa values are scaled by UNIT.BLOODPRESSURE_CONV before rounding; other
					// units are kept as they are.
					double scale = "kPa".equals(bprss.optString("unit")) ? UNIT.BLOODPRESSURE_CONV : 1;
					data._bp_hi = Math.round(bprss.optDouble("val1", 0) * scale);
					data._bp_low = Math.round(bprss.optDouble("val2", 0) * scale);
				}

				JSONObject wght = row.optJSONObject("wght");
				// Weights in kg are scaled by UNIT.WEIGHT_CONV; any other unit is stored as sent.
				if(wght != null) data._weight = wght.optDouble("val", 0) * ("kg".equals(wght.optString("unit")) ? UNIT.WEIGHT_CONV : 1);

				JSONArray insl = row.optJSONArray("insl");
				// At most the first two insulins are read; a name not in the array gets the last
				// index, e.g. an unknown name with 5 entries gets type 4.
				for(int n = 0; insl != null && n < insl.length() && n < 2; n++) {
					String name = insl.getJSONObject(n).optString("name");
					int type = insulins.contains(name) ? insulins.indexOf(name) : insulins.size() - 1;	// the last is typed in
					if(n == 0) {
						data._insulin_type1 = type;
						data._insulin_type1_name = name;
						data._insulin1_amount = insl.getJSONObject(n).optDouble("amt", 0);
					} else {
						data._insulin_type2 = type;
						data._insulin_type2_name = name;
						data._insulin2_amount = insl.getJSONObject(n).optDouble("amt", 0);
					}
				}

				data._carb = row.optInt("meal", 0);

				JSONObject exrs = row.optJSONObject("exrs");
				if(exrs != null) {
					// The index in the list; an unknown type gives -1, which becomes 0 ("manual").
					data._exercise = Math.max(0, Arrays.asList("manual", "low", "medium", "high").indexOf(exrs.optString("type")));
					data._exercise_time = exrs.optInt("val", 0);
				}

				data._memo = row.optString("memo", null);
				list.add(data);
			}

			// Rows are inserted together only after every row parsed, so an error in any row
			// stores none.
			if(list.size() > 0) _db.insertListEx(list);
			return true;
		} catch (Exception e) {
			Util.log(e.toString());
		}
		return false;
	}
}
