/*
 * Shows an agreement text as a list read from an XML asset, using a file for the device language
 * when one exists. newInstance passes whether the user has already agreed; if so, the agree button
 * is hidden and the screen is view-only. Tapping agree stores the agreement flag in preferences,
 * removes this fragment and opens MendorBalanceFragment in its place.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.adapter.HelpListAdapter;
import air.SmartLog.android.util.Util;
import air.SmartLog.android.util.XmlParser;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

public class MendorBalanceAgreeFragment extends BaseContainerFragment implements View.OnClickListener {

	/**
	 * Asset used when no file exists for the current language.
	 */
	private static final String DEFALUT_ASSET_AGREE = "mendor_agreement.xml";
	private SmartlogApp _app;
	
	/*UI View*/
	private boolean _isAgreed;
	private ListView mListHelp;
	private HelpListAdapter mAdapter;
	
	/**
	 * Stores the flag in the arguments bundle, which fragments keep across re-creation.
	 * onCreateView reads it back, and it stays false when there are no arguments.
	 */
	public static final MendorBalanceAgreeFragment newInstance(boolean isAgreed) {
		MendorBalanceAgreeFragment fragment = new MendorBalanceAgreeFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAgreed", isAgreed);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_mendor_balance_agree, container, false);
		if(getArguments() != null) {
			_isAgreed = getArguments().getBoolean("isAgreed");
		}
		_app = (SmartlogApp)getActivity().getApplication();
		
		initView(rootView);
		ArrayList<Hashtable<String, String>> agreement = readAgreement();
		// The adapter is set only when the asset parsed into at least one entry; otherwise the
		// list stays empty.
		if(agreement != null && agreement.size() > 0) {
			mAdapter = new HelpListAdapter(mActivity, R.layout.help_list_item, agreement);
			mListHelp.setAdapter(mAdapter);
		}
		
		return rootView;
	}
	
	private void initView(LinearLayout view) {
		
		view.findViewById(R.id.chk_agree_all).setVisibility(View.GONE);
		if(_isAgreed) {
			((LinearLayout) view.findViewById(R.id.btn_agree)).setVisibility(View.GONE);
		}else{
			((LinearLayout) view.findViewById(R.id.btn_agree)).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.btn_agree).setOnClickListener(this);
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		
		((TextView) view.findViewById(R.id.txt_policy_title)).setText(mActivity.getString(R.string.mendor_agree_policy));
		
		mListHelp = (ListView) view.findViewById(R.id.list_agreement);
		mListHelp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				
				// Tapping an entry toggles that entry's state in the adapter.
				mAdapter.toggle(position);
			}
		});
		
		((Button) view.findViewById(R.id.btn_back)).setText("BALANCE - " + getString(R.string.BTN_AGREEMENT));
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			//前画面へ
			backFragment();
			break;
        case R.id.btn_agree:
			// Records the agreement in preferences before this screen is replaced by the login
			// screen.
			Util.setPreference(getActivity(), "PREF_MENDOR_AGREEMENT_STATUS", true);
			
			//一旦このフラグメントを消す
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			//メンダーフラグメントを表示
			switchFragment(new MendorBalanceFragment());
			break;
		}
	}

	/**
	 * Lists the asset root to find a language file, such as mendor_agreement-en.xml for an English
	 * locale, and otherwise falls back to the default name. The whole file is read into one buffer
	 * sized by available(). It is turned into a String with the platform charset and parsed into
	 * one Hashtable per "list" element. Returns null on an IOException, including a missing
	 * default asset.
	 */
	private ArrayList<Hashtable<String, String>> readAgreement() {
		
		try {
			InputStream stream = null;
			AssetManager asm = mActivity.getAssets();
			
			String filename = "mendor_agreement" + "-" + Locale.getDefault().getLanguage() + ".xml";
			//現在言語のファイルがあるかどうか
			
			if(Arrays.asList(asm.list("")).contains(filename)) {
				stream = asm.open(filename);
			}
			
			if(stream == null) {
				//defaultファイルから取得
				stream = asm.open(DEFALUT_ASSET_AGREE);
			}
			
			if(stream == null) return null;
			
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			XmlParser parser = new XmlParser(new String(buffer));
			
			return parser.parseList("list");
			
		} catch (IOException e) {
			e.getMessage();
		}
		
		return null;
	}
}
