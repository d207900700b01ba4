/*
 * Shows the policy agreements a user must accept and stores them in the local database. The list
 * comes from the "agreement_data" intent extra if one is passed, otherwise from
 * SmartLogCloud.getAgreement, and otherwise from bundled XML assets through readPolicy. onCreate,
 * and updateAsyncResult for a list handed in by a caller, fill _agreement_data with all items and
 * _smartlog_agreement_data with the items whose agreement type is "common". Only the "common" list
 * is shown through AgreementListAdapter and checked when the user agrees. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, keeps the "agree all" checkbox in step
 * with the checks on single items.
 */
package air.SmartLog.android;

import air.SmartLog.android.adapter.AgreementListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;
import air.SmartLog.android.util.XmlParser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

public class AgreementActivity extends Activity implements View.OnClickListener
{
	/**
	 * Static, so it is shared by all instances; it is set from the application context in
	 * onCreate.
	 */
	static SmartlogApp _app;
    private DBProc _db;
    private final static String DEFALUT_ASSET_POLICY = "agreement.xml";
    
	private ListView mListPolicy;
	private CheckBox mChkAgreeAll;
	
	private AgreementListAdapter mListAdapter;
	private ArrayList<AgreementData> _agreement_data = new ArrayList<AgreementData>();
	private ArrayList<AgreementData> _smartlog_agreement_data = new ArrayList<AgreementData>();
	/**
	 * Index 0 is the agreement panel and index 1 is the user-info panel; both are bound in
	 * initialize, so initialize must run before any code switches their visibility.
	 */
	private View[] mViews = new View[2];
	
	/**
	 * True only when the caller passed a non-empty list. The title text then changes, and agreeing
	 * finishes the activity instead of opening the user-info panel.
	 */
	private boolean _isNewAgreement = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		_app = ((SmartlogApp)getApplicationContext());
        _db = _app.getDatabase();

		// intent filter 등록
		if (Build.VERSION.SDK_INT >= 26)
			registerReceiver(_receiver, makeIntentFilter(), RECEIVER_EXPORTED);
		else
			registerReceiver(_receiver, makeIntentFilter());

		// 만료된 말풍선 메세지 삭제
		try
		{
			((SmartlogApp) getApplicationContext()).getDatabase().deleteExpiredMsg();
		}
		catch (Exception e)
		{
			// A failure to delete expired messages is only logged, and the screen carries on
			// loading.
			Util.log(e.getMessage());
		}

		// Must run before the branches below, because they use mViews, mListPolicy and
		// mChkAgreeAll, which initialize binds.
		initialize();
		
		Intent intent = getIntent();
		
		ArrayList<AgreementData> agreement_data = intent.getParcelableArrayListExtra("agreement_data");
		
		if(agreement_data != null && agreement_data.size() > 0)
		{
			// Both fields now refer to the same list object, so every item that was passed is
			// displayed with no "common" filtering.
			_isNewAgreement = true;
			_agreement_data = agreement_data;
			_smartlog_agreement_data = agreement_data;
		}else {
			// new agreement가 없으면 API를 호출한다.
			ArrayList<AgreementData> agreement_data_async = SmartLogCloud.getAgreement(getApplicationContext(), "apple00002", "ib2kajsdn8");
			
			// The result may be null or empty when the call fails; the check below sends both
			// cases to the asset fallback.
			_agreement_data = agreement_data_async;
			
			if (_agreement_data != null && _agreement_data.size() > 0) {
				// smartlog 페이지에서 필요한 agreeement 목록 (common 권한)						
				for(int i=0;i<_agreement_data.size();i++) {
					if(_agreement_data.get(i)._agree_type.equals("common")) {
						_smartlog_agreement_data.add(_agreement_data.get(i));
					}
				}
			} else
			{
				// api 호출 에러인 경우에는 assets 폴더의 policy 데이터를 사용한다.
				ArrayList<Hashtable<String, String>> policy_data = readPolicy();
				// The fallback builds a new list, replacing the null or empty result from the
				// cloud call.
				_agreement_data = new ArrayList<AgreementData>();
				if (policy_data != null && policy_data.size() > 0)
				{
					for (int i = 0; i < policy_data.size(); i++)
					{
						AgreementData data = new AgreementData();
						// Metadata is assigned by position in the XML. With a Korean locale,
						// indices 0 to 4 become A, B, B-1, S and S3; with other locales, indices 0
						// to 3 become A, B, C and S. The asset's item order must therefore match
						// this table. For example, in Korean the item at index 2 becomes an
						// optional "sync" entry, so it is saved but not displayed.
						if (Locale.getDefault().getLanguage().equals("ko"))
						{
							switch (i)
							{
								case 0:
									data._type = "A";
									data._effective_date = "2017-07-01T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "common";
									break;
								case 1:
									data._type = "B";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "sync";
									break;
								case 2:
									data._type = "B-1";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "optional";
									data._agree_type = "sync";
									break;
								case 3:
									data._type = "S";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "common";
									break;
								case 4:
									data._type = "S3";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "optional";
									data._agree_type = "common";
									data._service_code = "skt,shealth,health";
									break;
							}
						}
						else
						{
							switch (i)
							{
								case 0:
									data._type = "A";
									data._effective_date = "2017-07-01T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "common";
									break;
								case 1:
									data._type = "B";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "sync";
									break;
								case 2:
									data._type = "C";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "common";
									break;
								case 3:
									data._type = "S";
									data._effective_date = "2018-11-10T00:00:00+09:00";
									data._required = "required";
									data._agree_type = "common";
									break;
							}
						}

						// Title and body come from the "title" and "contents" keys that XmlParser
						// produced for each list element.
						data._title = policy_data.get(i).get("title");
						data._body = policy_data.get(i).get("contents");
						data._country = Locale.getDefault().getCountry();
						data._language = Locale.getDefault().getLanguage();
						// The policy version is 3 for a Korean locale and 2 for all other locales.
						if (data._language.equals("ko"))
						{
							data._version = 3;
						}
						else
						{
							data._version = 2;
						}

						TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// The network operator string is MCC followed by MNC, so the first three
						// characters give the MCC. For example, "310260" gives "310"; a null value
						// or one shorter than three characters gives an empty string.
						String simOpertor = tel.getNetworkOperator();
						if(simOpertor != null && simOpertor.length()>2) {
							data._mcc = simOpertor.substring(0,3);
						}
						else {
							data._mcc = "";
						}

						_agreement_data.add(data);

						// Only "common" items reach the displayed list; "sync" items are kept in
						// _agreement_data for the database.
						if (data._agree_type.equals("common"))
						{
							_smartlog_agreement_data.add(data);
						}
					}
				}
			}
		}
		
		if(_isNewAgreement) {
			TextView tv_agreement_title = (TextView) findViewById(R.id.txt_policy_title);
			tv_agreement_title.setText(getString(R.string.new_agreement_msg));	
		}
		
		// onClick sets "agreement_new" after a first-time agreement. When it is set and this is
		// not a new-agreement launch, the user-info panel is shown in place of the list, and
		// mListAdapter stays unset.
		Boolean new_agreement_show = Util.getPreferenceBool(AgreementActivity.this, "agreement_new", false);
		if (!_isNewAgreement && new_agreement_show) {
			mViews[0].setVisibility(View.GONE);
			mViews[1].setVisibility(View.VISIBLE);
		}else {
			if(_smartlog_agreement_data != null && _smartlog_agreement_data.size() > 0) {
				mListAdapter = new AgreementListAdapter(this.getApplicationContext(), R.layout.agreement_list_item, _smartlog_agreement_data, false);
				mListPolicy.setAdapter(mListAdapter);
			}
		}

		// DB 저장
		_db.insertAgreementList(_agreement_data);
	}

	/**
	 * Runs the same steps as the cloud branch of onCreate on a list supplied by the caller. It
	 * appends to the existing _smartlog_agreement_data without clearing it first.
	 */
	public void updateAsyncResult(ArrayList<AgreementData> agreement_data)
	{
		_agreement_data = agreement_data;

		if (_agreement_data != null && _agreement_data.size() > 0) {
			// smartlog 페이지에서 필요한 agreeement 목록 (common 권한)
			for(int i=0;i<_agreement_data.size();i++) {
				if(_agreement_data.get(i)._agree_type.equals("common")) {
					_smartlog_agreement_data.add(_agreement_data.get(i));
				}
			}
		} else
		{
			// api 호출 에러인 경우에는 assets 폴더의 policy 데이터를 사용한다.
			ArrayList<Hashtable<String, String>> policy_data = readPolicy();
			_agreement_data = new ArrayList<AgreementData>();
			if (policy_data != null && policy_data.size() > 0)
			{
				for (int i = 0; i < policy_data.size(); i++)
				{
					AgreementData data = new AgreementData();
					// Unlike onCreate, only index 2 depends on the locale here, and index 4 maps
					// to S3 in every locale.
					switch (i)
					{
						case 0:
							data._type = "A";
							data._effective_date = "2017-07-01T00:00:00+09:00";
							data._required = "required";
							data._agree_type = "common";
							break;
						case 1:
							data._type = "B";
							data._effective_date = "2018-11-10T00:00:00+09:00";
							data._required = "required";
							data._agree_type = "sync";
							break;
						case 2:
							if (Locale.getDefault().getLanguage().equals("ko"))
							{
								data._type = "B-1";
								data._effective_date = "2018-11-10T00:00:00+09:00";
								data._required = "optional";
								data._agree_type = "sync";
							}
							else
							{
								data._type = "C";
								data._effective_date = "2018-11-10T00:00:00+09:00";
								data._required = "required";
								data._agree_type = "common";
							}
							break;
						case 3:
							data._type = "S";
							data._effective_date = "2018-11-10T00:00:00+09:00";
							data._required = "required";
							data._agree_type = "common";
							break;
						case 4:
							data._type = "S3";
							data._effective_date = "2018-11-10T00:00:00+09:00";
							data._required = "optional";
							data._agree_type = "common";
							data._service_code = "skt,shealth,health";
							break;
					}

					data._title = policy_data.get(i).get("title");
					data._body = policy_data.get(i).get("contents");
					data._country = Locale.getDefault().getCountry();
					data._language = Locale.getDefault().getLanguage();
					if (data._language.equals("ko"))
					{
						data._version = 3;
					}
					else
					{
						data._version = 2;
					}

					// The MCC is extracted in the same way as in onCreate: first three characters,
					// or empty.
					TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					String simOpertor = tel.getNetworkOperator();
					if(simOpertor != null && simOpertor.length()>2) {
						data._mcc = simOpertor.substring(0,3);
					}
					else {
						data._mcc = "";
					}

					_agreement_data.add(data);

					if (data._agree_type.equals("common"))
					{
						_smartlog_agreement_data.add(data);
					}
				}
			}
		}

		if(_isNewAgreement) {
			TextView tv_agreement_title = (TextView) findViewById(R.id.txt_policy_title);
			tv_agreement_title.setText(getString(R.string.new_agreement_msg));
		}

		Boolean new_agreement_show = Util.getPreferenceBool(AgreementActivity.this, "agreement_new", false);
		if (!_isNewAgreement && new_agreement_show) {
			mViews[0].setVisibility(View.GONE);
			mViews[1].setVisibility(View.VISIBLE);
		}else {
			if(_smartlog_agreement_data != null && _smartlog_agreement_data.size() > 0) {
				mListAdapter = new AgreementListAdapter(this.getApplicationContext(), R.layout.agreement_list_item, _smartlog_agreement_data, false);
				mListPolicy.setAdapter(mListAdapter);
			}
		}

		// DB 저장
		_db.insertAgreementList(_agreement_data);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(_receiver);
	}

	/**
	 * The only action the receiver handles.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("air.SmartLog.android.INTENT_AGREEMENT_CHECK_CHANGED");
		return intentFilter;
	}

	private void initialize()
	{
		mViews[0] = findViewById(R.id.layout_agreement);
		mViews[1] = findViewById(R.id.layout_userinfo);

		mListPolicy = (ListView)findViewById(R.id.list_agreement);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		findViewById(R.id.btn_setup_user).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
		mChkAgreeAll = (CheckBox) findViewById(R.id.chk_agree_all);
		mChkAgreeAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch(v.getId())
		{
		case R.id.btn_agree:
			// 미동의 필수 정책 존재여부 체크
			boolean toast = false;
			// Any displayed item that is not marked "optional" and still has _agree equal to 0
			// blocks saving. An item with a null _required counts as required.
			for (AgreementData item : _smartlog_agreement_data)
			{
				if(item._required != null && item._required.equals("optional")) continue;
				if(item._agree == 0) 
				{
					toast = true;
					break;
				}
			}
			if(toast)
			{
				Util.showToast(this, R.string.required_agreement_msg);
				return;
			}
			
			// smartlog agree 저장
			for (AgreementData item : _smartlog_agreement_data) item._agreement_date_time = Util.getToday("yyyy-MM-dd HH:mm:ss");
			// History is sent to the cloud only when the update reports changed rows and an access
			// token is stored; otherwise the agreement stays local.
			if (_db.updateAgreementData(_smartlog_agreement_data) > 0)
			{
				if (Util.getPreference(this, "access_token").length() > 0)
				{
					SmartLogCloud.setAgreementHistory(getApplicationContext(), _smartlog_agreement_data);
				}
			}

			if (_isNewAgreement)
			{
				finish();
			}
			else
			{
				// Setting this preference makes later non-new launches open the user-info panel
				// directly.
				Util.setPreference(AgreementActivity.this, "agreement_new", true);
				mViews[0].setVisibility(View.GONE);
				mViews[1].setVisibility(View.VISIBLE);
			}
			
			break;
			
		case R.id.btn_setup_user:
			intent = new Intent(this, MainActivity.class);
			intent.setAction("android.intent.action.SETUP_USER");
			// NEW_TASK together with CLEAR_TASK removes this activity's task, so pressing back
			// cannot return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
			
		case R.id.btn_close:
			intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;

		case R.id.chk_agree_all:
			 // The checkbox state is copied to every adapter item, and notifyDataSetChanged
			 // redraws the rows.
			 int agree = mChkAgreeAll.isChecked() ? 1 : 0;
			 for (AgreementData item : mListAdapter.getAllItems())
			 {
				 item._agree = agree;
			 }
			 mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// 앱 종료
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private ArrayList<Hashtable<String, String>> readPolicy()
	{
		InputStream xml = null;
			
		// Looks for a language-specific asset such as "agreement-ko.xml" in the assets root, and
		// uses DEFALUT_ASSET_POLICY when it is absent.
		String attachFile = "agreement-" + Locale.getDefault().getLanguage() + ".xml";
		AssetManager asset = getAssets();
		try {
			if(Arrays.asList(asset.list("")).contains(attachFile)) 
			{
				xml = asset.open(attachFile);
			}
			else
			{
				xml = asset.open(DEFALUT_ASSET_POLICY);
			}
			if(xml != null) {
				// The buffer is sized by available() and filled with one read call.
				byte[] buffer = new byte[xml.available()];
				xml.read(buffer);

				// Decoded with the platform default charset.
				String tmpxml = new String(buffer);
	
				XmlParser parser = new XmlParser(tmpxml);
				// Each "list" element becomes one hashtable; an IOException makes the method
				// return null.
				ArrayList<Hashtable<String, String>> policyItem = parser.parseList("list");
				return policyItem;
			}
			return null;
		} catch (IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Checks the agree-all box only when every adapter item has a nonzero _agree; an empty adapter
	 * therefore leaves it checked.
	 */
	private void agreementCheckChanged()
	{
		boolean checkAll = true;
		for (AgreementData item : mListAdapter.getAllItems())
		{
			if(item._agree == 0)
			{
				checkAll = false;
				break;
			}
		}
		mChkAgreeAll.setChecked(checkAll);
	}
	
	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String action = intent.getAction();
	        switch (action) {
	            case "air.SmartLog.android.INTENT_AGREEMENT_CHECK_CHANGED":
	            	agreementCheckChanged();
	                break;
	        }
	    }
	};
}
