/*
 * Shows the readings just downloaded from a meter, speaks a short summary of the latest one, and
 * on the button press saves the readings and closes. onCreate takes the download list and the
 * latest reading from the application object. When the latest reading is null it shows the empty
 * view; otherwise setList builds the list adapter and getTtsData builds the spoken text. The
 * speech engine starts in onCreate and calls onInit later, so _tts_result must be set in onCreate
 * before onInit can speak it. onClick checks and stores the adapter's items, may start an upload,
 * and then closes through a confirm dialog or a broadcast.
 */
package air.SmartLog.android;

import air.SmartLog.android.adapter.DownloadListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.dialog.DialogConfirm;
import air.SmartLog.android.dialog.DownloadResultDialog;
import air.SmartLog.android.util.SmartLogClinic;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 自動同步對話框へクラス。
 */
public class DownloadResultActivity extends Activity implements
		View.OnClickListener, TextToSpeech.OnInitListener {
	private static DownloadResultDialog mDialog;
	/**
	 * Static, so every instance shares it; onCreate overwrites it from the application object.
	 * Whether it is null chooses the empty layout here and decides whether onClick saves anything.
	 */
	private static GlucoseData mGlucose;
	private static ArrayList<GlucoseData> mGlucoseList;

	private Button _btnOK;

	/**
	 * Index 0 is the no-result message and index 1 is the result list container; onCreate makes
	 * exactly one of them visible.
	 */
	private View[] contents = new View[2];
	private SmartlogApp mApp;
	private DBProc mDb;
	private UserConfig mConfig;
	private ListView mListResult;
	private TextToSpeech _t1;
	private String _serial, _tts_result = null;
	/**
	 * Created only by setList when the list is not empty; onClick reads it whenever mGlucose is
	 * not null.
	 */
	private DownloadListAdapter mListAdapter;

	/**
	 * Writes the shared static fields, but onCreate replaces both values from the application
	 * object.
	 */
	public void setDataList(ArrayList<GlucoseData> list, GlucoseData glucose) {
		mGlucoseList = list;
		mGlucose = glucose;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_sync_result_new);

		mApp = (SmartlogApp) this.getApplication();
		mDb = mApp.getDatabase();
		mConfig = mApp.getUserConfig();
		_serial = mApp.getSerial();

		// The engine starts asynchronously and reports back through onInit on this activity, which
		// speaks _tts_result.
		_t1 = new TextToSpeech(mApp, this);
		mGlucoseList = SmartlogApp.getInstance().getDownloadDataList();
		mGlucose = SmartlogApp.getInstance().getDownloadData();

		contents[0] = findViewById(R.id.txt_no_download_result);
		contents[1] = findViewById(R.id.download_result_list);

		// btnが押されたらこのクラスのonClickへ飛ぶように指定
		_btnOK = (Button) findViewById(R.id.btn_ok);
		_btnOK.setOnClickListener(this);

		((TextView) findViewById(R.id.txt_measured_value)).setText(this
				.getString(R.string.measured_value, mConfig._s_glucose_unit));

		mListResult = (ListView) contents[1].findViewById(R.id.list_result);
		// Cleared before the branch so that onInit speaks only text built for this download.
		_tts_result = null;

		// A null latest reading counts as no data, whatever the list holds, and the count shows 0.
		if (mGlucose == null) {

			contents[0].setVisibility(View.VISIBLE);
			contents[1].setVisibility(View.GONE);
			_btnOK.setText(getString(R.string.CONFIRM));
			_tts_result = getString(R.string.no_data_downloaded_glucose);
			((TextView) findViewById(R.id.txt_total_count))
					.setText(getString(R.string.DOWNLOAD_COUNT) + " 0");

		} else {
			setList(mGlucoseList);

			contents[0].setVisibility(View.GONE);
			contents[1].setVisibility(View.VISIBLE);
			_btnOK.setText(getString(R.string.SAVE));
			// The spoken text comes from the single latest reading, while the count below comes
			// from the whole list.
			_tts_result = getTtsData(mGlucose);
			((TextView) findViewById(R.id.txt_total_count))
					.setText(getString(R.string.DOWNLOAD_COUNT) + " "
							+ mGlucoseList.size());
		}
	}

	/**
	 * The back key does nothing, so the user can leave only through the OK button and its save
	 * path.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			try {

				if (mGlucose != null) {
					// If validation fails the method returns and the activity stays open, so the
					// user can correct the entries.
					if (!mListAdapter.validateAddon()) {
						return;
					}

					// The database and the health-data insert both receive the items as edited in
					// the adapter, not the raw download.
					mDb.updateDownload(mListAdapter.getAllItems());
					mApp.insertSHealthData(mListAdapter.getAllItems());
					Intent intent = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
					intent.putExtra("has_sync_data", true);
					sendBroadcast(intent);

					// Uploads only when auto-upload is on and an access token is stored. With the
					// Wi-Fi-only option on, the upload runs only while Wi-Fi is connected;
					// otherwise it runs on any connection.
					if (Util.getPreferenceBool(
							mApp,
							"PREF_IS_AUTO_UPLOAD_SMARTLOG_CLINIC",
							false)
							&& Util.getPreference(
									mApp,
									"PREF_ACCESS_TOKEN_SMARTLOG_CLINIC")
									.length() > 0) {

						if (Util.getPreferenceBool(
								mApp,
								"PREF_IS_WIFI_UPLOAD_SMARTLOG_CLINIC",
								false)) {

							if (Util.isWifiConnected(mApp)) {
								SmartLogClinic.uploadData(mApp, null);

							}
						} else {
							SmartLogClinic.uploadData(mApp, null);

						}
					}
				}

				// Runs for saved and empty downloads alike; the product ID stored for this serial
				// decides how the activity closes.
				String product_id = mDb.getDeviceProductID(_serial);

				// With no stored ID the user is asked; a "true" answer sends the registration
				// broadcast. finish runs in the dialog callback whatever the answer, so the
				// activity stays open until the dialog ends.
				if (product_id == null) {

					DialogConfirm dFragment = DialogConfirm
							.newInstance(getString(R.string.ask_device_select));
					dFragment.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						@Override
						public void onDialogFinish(BaseDialog dialog,
								Object obj) {
							if ("true".equals((String) obj)) {

								// Product type "gl" picks the glucose meter label; any other type
								// picks the blood pressure meter label.
								String str_device_name = mApp.getProductType()
										.equals("gl") ? getString(R.string.blood_glucose_meter)
										: getString(R.string.blood_pressure_meter);
								String str_name = mApp.getProductName() != null ? mApp
										.getProductName() : "";

								Intent intent = new Intent(
										"air.SmartLog.android.INTENT_DEVICE_REGISTERED_BY_ACTIVITY");
								intent.putExtra(
										"air.SmartLog.android.ble.BLE_PRODUCT_ID",
										product_id);
								intent.putExtra(
										"air.SmartLog.android.ble.BLE_EXTRA_DATA",
										getString(
												R.string.complete_device_registration,
												str_device_name, str_name));
								mApp.sendBroadcast(intent);

							}
							finish();
						}
					});

					dFragment.show(getFragmentManager(), "dialog");
				} else {

					// Broadcasts only when the app's current product ID equals the stored one;
					// finish runs in both cases.
					if (mApp.getProductID() != null
							&& mApp.getProductID().equals(product_id)) {
						String str_device_name = mApp.getProductType().equals(
								"gl") ? getString(R.string.blood_glucose_meter)
								: getString(R.string.blood_pressure_meter);
						String str_name = mApp.getProductName() != null ? mApp
								.getProductName() : "";

						Intent intent = new Intent(
								"air.SmartLog.android.INTENT_DEVICE_REGISTERED_BY_ACTIVITY");
						intent.putExtra("air.SmartLog.android.ble.BLE_PRODUCT_ID",
								product_id);
						intent.putExtra(
								"air.SmartLog.android.ble.BLE_EXTRA_DATA",
								getString(R.string.complete_device_registration,
										str_device_name, str_name));
						mApp.sendBroadcast(intent);
					}
					finish();
				}

			} catch (Exception ex) {
				// Any exception from saving, uploading or the lookup is logged and the activity
				// closes.
				Util.log("--save download data failed: " + ex);
				finish();
			}
		}
	}

	// //////////////////////////////////////////////////////////
	// ****** onInit *******//
	// TextToSpeechエンジンの 初期化時に実行
	@Override
	public void onInit(int status) {
		Util.log("--tts:" + status);

		// TTSエンジンの初期化を実行（初期化時1度だけ最初に発行する）
		// パラメータstatusが SUCCESSの場合は読上げ可能
		try {

			// Speaks only when the engine started successfully and the "tts_on" preference is set,
			// which is off by default.
			boolean blnIsTtsOn = Util.getPreferenceBool(mApp, "tts_on", false);
			if (status == TextToSpeech.SUCCESS && blnIsTtsOn) {
				// 言語をセットする。
				int result = _t1.setLanguage(Locale.getDefault());
				// 言語チェック（パッケージ未インストールなどのチェック）
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Falls back to English when the default locale lacks voice data or is not
					// supported.
					result = _t1.setLanguage(Locale.ENGLISH);
				}

				// 読み上げを実行する
				if (_tts_result != null) {
					Util.log("--tts data: " + _tts_result);
					// QUEUE_FLUSH drops anything still queued, so only this summary is spoken.
					_t1.speak(_tts_result, TextToSpeech.QUEUE_FLUSH, null);
				}

			}
		} catch (Exception ex) {
			// Exceptions are swallowed without logging; the only effect is that nothing is spoken.
			ex.getMessage();
		}

	}

	/**
	 * Copies each reading into the extended type the adapter uses. A null or empty list leaves
	 * both the adapter and the list view unchanged.
	 */
	public void setList(ArrayList<GlucoseData> list) {
		if (list != null && list.size() > 0) {
			ArrayList<GlucoseDataEx> ndata = new ArrayList<GlucoseDataEx>();
			for (int i = 0; i < list.size(); i++) {
				GlucoseData glucose = list.get(i);
				GlucoseDataEx tmp = new GlucoseDataEx();

				tmp._device_id = glucose._device_id;
				tmp._createdate = glucose._createdate;
				tmp._glucose_data = glucose._glucose_data;
				tmp._ketone_data = glucose._ketone_data;
				tmp._event = glucose._event;
				tmp._flag_hilow = glucose._flag_hilow;
				tmp._flag_nomark = glucose._flag_nomark;
				tmp._flag_meal = glucose._flag_meal;
				tmp._flag_fasting = glucose._flag_fasting;
				tmp._flag_cs = glucose._flag_cs;

				// Only the last entry can start expanded, and only when its _flag_cs is not 1. For
				// example, with three readings whose last has flag 0, item 2 starts unfolded.
				if (i == list.size() - 1 && glucose._flag_cs != 1) {
					tmp._unfolded = true;
				}
				ndata.add(tmp);
			}
			mListAdapter = new DownloadListAdapter(this, R.layout.download_list_item,
					ndata);
			mListResult.setAdapter(mListAdapter);
		}
	}

	private String getTtsData(GlucoseData glucose) {
		String str_glu = "";

		// Hi/low flags take priority over the value. A value below 10.0 is spoken as "-";
		// otherwise the app formats the number. For example, 120 with flag 0 goes through
		// getGlucoseStr.
		if (glucose._flag_hilow == -1) {
			str_glu = "Lo ";
		} else if (glucose._flag_hilow == 1) {
			str_glu = "Hi ";
		} else if (glucose._glucose_data < 10.0) {
			str_glu = "-";
		} else {
			str_glu = mApp.getGlucoseStr(glucose._glucose_data);
		}
		String str_ketone = "";
		// A ketone value of 0 or more makes the text ketone-only and drops the glucose part. Here
		// flag 1 gives "Hi " and -2 gives "Lo "; for example, ketone 1.5 with flag 0 gives "1.5"
		// followed by the mmol unit string.
		if (glucose._ketone_data >= 0.0) {

			// ケトンの下限値フラグは -2
			if (glucose._flag_hilow == 1) {
				str_ketone = "Hi ";
			} else if (glucose._flag_hilow == -2) {
				str_ketone = "Lo ";
			} else {

				str_ketone = Double.toString(glucose._ketone_data);
			}

			str_ketone += getString(R.string.tts_glucose_unit_mmol);

		} else if (mConfig._glucose_unit == UNIT.GLUCOSE.MGDL) {

			str_ketone = str_glu
					+ getString(R.string.tts_glucose_unit_mg);
		} else {

			str_ketone = str_glu
					+ getString(R.string.tts_glucose_unit_mmol);
		}
		return str_ketone;
	}
}
