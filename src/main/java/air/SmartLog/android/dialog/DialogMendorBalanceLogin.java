/*
 * Login dialog that authenticates against a remote service, then imports readings into the local
 * database or exports them, depending on the "action" argument. onCreate reads that argument and
 * takes the app's database. initView restores the remember-id and remember-password choices from
 * preferences. The login button validates the fields, saves those choices and runs login on a new
 * thread. login trades the credentials for an ID and token and passes them to importData or
 * exportData; imported JSON becomes GlucoseData rows through parsingResult.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.http.WebSyncHttp;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMendorBalanceLogin extends BaseDialog implements View.OnClickListener {

	private SmartlogApp _app;
	private DBProc _db;
	
	private String _action;
	private EditText mEdtId;
	private EditText mEdtPw;
	private CheckBox mChkId;
	private CheckBox mChkPw;
	
	/**
	 * Rebuilt by each parsingResult call that finds items, then inserted into the database in one
	 * batch.
	 */
	private ArrayList<GlucoseData> m_data_list;

	/**
	 * The action is kept in the fragment arguments; login treats exactly "import" as an import and
	 * any other value, including null, as an export.
	 */
	public static DialogMendorBalanceLogin newInstance(String action) {
		DialogMendorBalanceLogin newFragment = new DialogMendorBalanceLogin();

		Bundle args = new Bundle();
		args.putString("action", action);

		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments _action stays null, which login handles as an export.
		if(getArguments() != null)
			_action = getArguments().getString("action");
		
		_app = (SmartlogApp) getActivity().getApplication();
		_db = _app.getDatabase();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_sensdiary_login);
		// Back presses and outside touches don't close it, so the buttons and a successful sync
		// end it.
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

		// The password-save box is usable only while the id-save box is checked, and unchecking
		// the id box also unchecks the password box.
		mChkId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mChkPw.setEnabled(isChecked);
				if(!isChecked) mChkPw.setChecked(false);
			}
		});

		boolean bIdCheck = Util.getPreferenceBool(getActivity(), "mendor_id_check", false);
		boolean bPwCheck = Util.getPreferenceBool(getActivity(), "mendor_pw_check", false);
	
		// Restore the id box before the password box, because unchecking the id box can fire the
		// listener above and clear a password box restored earlier.
		mChkId.setChecked(bIdCheck);
		mChkPw.setChecked(bPwCheck);
		
		String strId = Util.getPreference(getActivity(), "mendor_save_id");
		String strPw = Util.getPreference(getActivity(), "mendor_save_pw");
		
		// Saved values fill the fields only when their box was checked.
		if(bIdCheck) mEdtId.setText(strId);
		if(bPwCheck) mEdtPw.setText(strPw);
				
	}

	@Override
	public void onClick(View v) {
		// Used only by the login branch, to close the soft keyboard.
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.btn_close:
			// Closing still saves the remember choices; an unchecked box stores an empty string,
			// wiping any value saved earlier.
			Util.setPreference(getActivity(), "mendor_id_check", mChkId.isChecked());
			Util.setPreference(getActivity(), "mendor_pw_check", mChkPw.isChecked());

			if(mChkId.isChecked()) Util.setPreference(getActivity(), "mendor_save_id", mEdtId.getText().toString().trim());
			else Util.setPreference(getActivity(), "mendor_save_id", "");
			
			if(mChkPw.isChecked()) Util.setPreference(getActivity(), "mendor_save_pw", mEdtPw.getText().toString().trim());
			else Util.setPreference(getActivity(), "mendor_save_pw", "");

			// With a listener attached, the dialog reports "cancel" and leaves closing to the
			// listener; otherwise it dismisses itself.
			if (mListener != null)
				mListener.onDialogFinish(mInstance, "cancel");
			else
				dismiss();
			break;

		case R.id.btn_login:
			final String strId = mEdtId.getText().toString().trim();
			final String strPw = mEdtPw.getText().toString().trim();
			
			// The checks run on trimmed text, so input of only spaces counts as empty, and nothing
			// is saved or sent.
			if(strId.length() == 0) {
				Util.showToast(_app, R.string.SENSEDIARY_MSG03);
				return;
			}
			
			if(strPw.length() == 0) {
				Util.showToast(_app, R.string.LoginPopup_10);
				return;
			}

			// Same saving as in the close branch, done only after both fields pass validation.
			Util.setPreference(getActivity(), "mendor_id_check", mChkId.isChecked());
			Util.setPreference(getActivity(), "mendor_pw_check", mChkPw.isChecked());

			if(mChkId.isChecked()) Util.setPreference(getActivity(), "mendor_save_id", strId);
			else Util.setPreference(getActivity(), "mendor_save_id", "");
			
			if(mChkPw.isChecked()) Util.setPreference(getActivity(), "mendor_save_pw", strPw);
			else Util.setPreference(getActivity(), "mendor_save_pw", "");

			mgr.hideSoftInputFromWindow(mEdtId.getWindowToken(), 0); 
			
			// The network work runs off the UI thread because login blocks on task.get(). The
			// progress indicator is shown before login and removed after it returns, whatever the
			// outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Util.startLoginProgress(getActivity());
					login(mEdtId.getText().toString().trim(), mEdtPw.getText().toString().trim());
					Util.finishLoginProgress(getActivity());
				}
			}).start();
			
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a Base64 header value from "id:per:password" and requests a token, expecting JSON
	 * with an integer "ID" and a string "Token". A null response shows the failure toast, and an
	 * empty response does nothing. Missing keys or a non-integer ID throw, and the catch only
	 * logs, so no toast appears then. A usable pair leads to importData or exportData, and the
	 * dialog is dismissed only when that step returns true.
	 */
	private void login(String id, String pw) {
		try {
			
			Util.log("--id:" + id);
			String auth = id + ":per:" + pw;
	    	byte[] data = Base64.encode(auth.getBytes(), Base64.DEFAULT);
	    	String strData = new String(data);
	    	strData = "X-Balance-Basic " + strData;
			
			String url = "https://balance.mendor.com/ac/token";
			WebSyncHttp http = new WebSyncHttp();
			// task.get() blocks this background thread until the request task finishes and yields
			// its response string.
			AsyncTask<String, Integer, String> task = http.execute(url, "GET", strData, "");
			String result = task.get();

			Util.log("-- result --" + result);
			
			if(result == null) {
				Util.showToast(_app, R.string.SENSEDIARY_MSG06);
			}
			
			if(result != null && result.length() > 0) {

		        JSONObject jsonObj = new JSONObject(result);
		        
		        int iID = (Integer) jsonObj.get("ID"); 
		        String token = (String) jsonObj.get("Token"); 
		        
		        // An ID of zero counts as a failed login.
		        if(iID == 0 || token == null) {
					Util.showToast(_app, R.string.SENSEDIARY_MSG06);
		        } else {
					Util.log("--action--" + _action);
			        if("import".equals(_action)) {
			        	if(importData(iID, token)) {
							dismiss();
							Util.showToast(_app, R.string.sync_succeeded);

						} else Util.showToast(_app, R.string.sync_failed);
			        } else {
			        	if(exportData(iID, token)) {
							dismiss();
							Util.showToast(_app, R.string.sync_succeeded);
			        	} else Util.showToast(_app, R.string.sync_failed);
			        }
		        }
			}
		} catch (Exception e) {
			Util.log(e.toString());

		}
	}
	
	/**
	 * Authenticates with "ID:per:token" under a token header and downloads measurements from the
	 * stored last-sync date through today. If no date is stored, it starts from a fixed first
	 * date. A null response or any exception gives false; otherwise parsingResult decides.
	 */
	private boolean importData(int id, String token) {
		try {
			String username = Integer.toString(id);

			Util.log("--importData id:" + username);
			
			String auth = username + ":per:" + token;
	    	String strData = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
	    	strData = "X-Balance-Token " + strData;

	    	String mLastSyncDate = Util.getPreference(getActivity(), "balance_upload_last_sync");
	    	String startdate = "2014/01/01";
	    	
	    	if(mLastSyncDate != "") {
	    		startdate = mLastSyncDate;
	    	}
	    	
	    	// The end date uses the same yyyy/MM/dd form as the stored start, because it becomes
	    	// the next start.
	    	String enddate = Util.getToday("yyyy/MM/dd");

	    	String url = "https://balance.mendor.com/core/person/" + username + "/Measurements?startdate=" + startdate + "&enddate=" + enddate;
			WebSyncHttp http = new WebSyncHttp();
			AsyncTask<String, Integer, String> task = http.execute(url, "GET", strData, "");
			String result = task.get();
			
			Util.log("-- import result --" + result);
			
			if(result == null) {
				return false;
			} else {
				boolean ok = parsingResult(result);

				// enddate is stored only after a successful parse, so a failed import retries from
				// the same start date next time.
				if(ok) Util.setPreference(getActivity(), "balance_upload_last_sync", enddate);
				return ok;
			}
		} catch(Exception e) {
			Util.log(e.toString());
		}
		return false;
		
	}
 
	
	/**
	 * Sends a JSON body with "Measurements" from the database, in the user's configured glucose
	 * unit, and a "Meter" object describing this device. Any non-null response counts as success
	 * and records today's date. A null response or an exception returns false.
	 */
	private boolean exportData(int id, String token) {

		try {
			String username = Integer.toString(id);

			String auth = username + ":per:" + token;
			String strData = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
			strData = "X-Balance-Token " + strData;
			
			JSONObject obj;
			
			// measurements data
			obj = new JSONObject();
			obj.put("Measurements", _db.queryBalanceGlucoseData(_app.getUserConfig()._glucose_unit));

	        // meter data
	        JSONObject meter = new JSONObject();
	        // The current time in whole seconds, formatted without a zone; the zone offset is sent
	        // separately below.
	        meter.put("MeterTime", Util.getDate(System.currentTimeMillis()/1000L, "yyyy-MM-dd'T'HH:mm:ss"));
	        meter.put("Model", "250");

	        // The serial number comes from the database's last recorded device id.
	        String serial = _db.getMendorLastDeviceId();
	        meter.put("SerialNumber", serial);
	        meter.put("SoftwareVersion", "1");
			Date d = new Date();
	        // getOffset gives milliseconds at this instant, daylight saving included, and dividing
	        // by 60000 gives minutes: a +5:30 zone is 19,800,000 ms, giving "330".
	        meter.put("UtcOffsetMinutes", Integer.toString(TimeZone.getDefault().getOffset(d.getTime())/60000));
	        meter.put("VersionNumber", "1");
	        
	        obj.put("Meter", meter);
	        
	    	String url = "https://balance.mendor.com/core/person/" + username + "/Measurements";
			WebSyncHttp http = new WebSyncHttp();
			AsyncTask<String, Integer, String> task = http.execute(url, "POST", strData, obj.toString());
			String result = task.get();

			Util.log("-- export result --" + result);
			
			if(result == null) {
				return false;
			} else {
				Util.setPreference(getActivity(), "balance_download_last_sync", Util.getToday("yyyy/MM/dd"));
			}
			
		} catch (Exception e) {
			try {
				Util.log(e.toString());
			} catch (Exception e1) {
				Util.log(e1.toString());

			}
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the "ReportMeasurements" array and turns each element into a GlucoseData row with
	 * sequence 0, the fixed device id and manual "N", then inserts all rows at once. It returns
	 * true for a non-empty array, for an empty one, and when single elements fail and are skipped.
	 * It returns false when the response isn't JSON or lacks the array.
	 */
	private boolean parsingResult(String result) {
		
		try {
			JSONObject jObject = null;
			JSONArray myItems = null;
	        jObject = new JSONObject(result);
	        myItems = jObject.getJSONArray("ReportMeasurements");
			Util.log("--report_measurements" + myItems.toString());
	        if(myItems != null && myItems.length() > 0){
	        	GlucoseData mData;
	        	JSONObject object;
	        	m_data_list = new ArrayList<GlucoseData>();
	            for(int i=0;i<myItems.length();i++) {
	                mData = new GlucoseData();
	                try {
	                	object = myItems.getJSONObject(i);
	                	Util.log("\n -- object \n" + object);
		                
		                mData._seq_number = 0;
		                mData._device_id = "Balance";
		                mData._manual = "N";

		                String temp;
		                temp = object.getString("ValueMMol");
		                String tempMg = object.getString("ValueMg");
		                
		                // The mmol value takes precedence, and the mg value is used only when the
		                // mmol value is empty. For example, "5.5" mmol/L × 18.016 = 99.088 mg/dL.
		                if(temp != null && temp != "null" && temp.length() > 0) {
		                	// mmol/L to mg/dL
		                	mData._glucose_data = Double.parseDouble(temp) * 18.016;
		                } else {
		                	if(tempMg != null && tempMg != "null" && tempMg.length() > 0) {
		                    	mData._glucose_data = Double.parseDouble(tempMg);
		                	}
		                }

		                String ts = object.getString("Timestamp");

		                if(ts == "null") {
		                	mData._createdate = 0;
		                } else {
		                	mData._createdate = Util.getTimeMillis(ts, "yyyy-MM-dd'T'HH:mm:ss");
		                }

		                // Tags are matched by substring in this order, so when several meal tags
		                // appear the last match wins: "BF,AT" ends with meal 1 and event 6.
		                // Likewise, when both "L" and "H" match, high wins.
		                String t = object.getString("Tags");
		                
		                if(t != null && t.length() > 0) {
		                	if(t.contains("C")) {
		                		mData._flag_cs = 1;
		    				}
		                	if(t.contains("BF")) {
			    				mData._flag_meal = -1;
			    				mData._event = 1;
		    				}
		                	if(t.contains("AF")) {
		    					mData._flag_meal = 1;
		    					mData._event = 2;
		    				}
		                	if(t.contains("BS")) {
			    				mData._flag_meal = -1;
			    				mData._event = 3;
		    				}
		                	if(t.contains("AS")) {
		    					mData._flag_meal = 1;
		    					mData._event = 4;
		    				}
		                	if(t.contains("BT")) {
			    				mData._flag_meal = -1;
			    				mData._event = 5;
		    				}
		                	if(t.contains("AT")) {
		    					mData._flag_meal = 1;
		    					mData._event = 6;
		    				}
		                	if(t.contains("L")) {
		                		mData._flag_hilow = -1;
		    				}
		                	if(t.contains("H")) {
		                		mData._flag_hilow = 1;
		    				}
		                	if(t.contains("K")) {
		    					mData._flag_ketone = 1;
		    				}
		                }

		                // The value range overrides the tag flags: below 10 marks low and above
		                // 600 marks high, whatever the tags said. Values from 10 to 600 keep the
		                // tag result.
		                if(mData._glucose_data < 10) {
		                	mData._flag_hilow = -1;
		                } else if(mData._glucose_data > 600) {
		                	mData._flag_hilow = 1;
		                }
		                
		                m_data_list.add(mData);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }

	            // Rows are inserted only when some element parsed; an all-failed batch writes
	            // nothing yet still returns true.
	            if(m_data_list.size() > 0) {
	            	_db.insert(m_data_list);
	            }
	            return true;
	        } else {
		        return true;
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
