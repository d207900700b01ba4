/*
 * Shows a list of agreement texts loaded from the database for the device's country and language
 * with the "sync" key. The user ticks items one by one or uses an agree-all checkbox. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroyView, keeps the agree-all box
 * in step with the item checks. Pressing agree requires every non-optional item to be accepted,
 * stamps each item's time, saves them, and uploads the history when an access token exists. It
 * then removes this fragment and moves to the login or cloud screen, depending on the flags passed
 * to newInstance.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.AgreementListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AgreementData;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class SmartLogCloudAgreeFragment extends BaseContainerFragment implements View.OnClickListener {

	private static final String DEFALUT_ASSET_POLICY = "agreement.xml";

	private DBProc mDb;
	private ListView mListAgreement;
	private ArrayList<AgreementData> mAgreeementData;
	private AgreementListAdapter mListAdapter;
	/**
	 * Both flags are read from the arguments in onCreateView and stay false when no arguments were
	 * set.
	 */
	private boolean mIsIotLogin;
	private boolean mIsDeviceRegistered;

	private CheckBox mChkAgreeAll;

	/**
	 * Reacts only to the agreement-check-changed action, recomputing the agree-all checkbox from
	 * the current items.
	 */
	private final BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			switch (action) {
				case "air.SmartLog.android.INTENT_AGREEMENT_CHECK_CHANGED":
					agreementCheckChanged();
					break;
			}
		}
	};

	private static IntentFilter makeIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("air.SmartLog.android.INTENT_AGREEMENT_CHECK_CHANGED");
		return intentFilter;
	}

	/**
	 * The flags are stored in the arguments Bundle rather than in fields, so a fragment recreated
	 * by the system gets them back.
	 */
	public static final SmartLogCloudAgreeFragment newInstance(boolean isIotLogin, boolean isDeviceRegistered){

		SmartLogCloudAgreeFragment fragment = new SmartLogCloudAgreeFragment();
		Bundle args = new Bundle();
		args.putBoolean("isIotLogin", isIotLogin);
		args.putBoolean("isDeviceRegistered", isDeviceRegistered);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_mendor_balance_agree, container, false);
		if(getArguments() != null){
			mIsIotLogin = getArguments().getBoolean("isIotLogin");
			mIsDeviceRegistered = getArguments().getBoolean("isDeviceRegistered");
		}

		mDb = mApp.getDatabase();

		// The receiver is registered on the application object each time the view is created. It
		// must be paired with the unregister in onDestroyView, or it would keep running after the
		// view is gone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	// API 26
			mApp.registerReceiver(_receiver, makeIntentFilter(), Context.RECEIVER_EXPORTED);
		}else{
			mApp.registerReceiver(_receiver, makeIntentFilter());
		}
		initView(layout);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mApp.unregisterReceiver(_receiver);
	}

	private void initView(LinearLayout layout) {

		layout.findViewById(R.id.chk_agree_all).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.txt_policy_title).setVisibility(View.GONE);
		layout.findViewById(R.id.btn_agree).setVisibility(View.VISIBLE);

		// The query keys are the current locale's country code, its language code and the "sync"
		// category.
		mAgreeementData = mDb.queryAgreement(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(),
				"sync");

		layout.findViewById(R.id.btn_agree).setOnClickListener(this);
		layout.findViewById(R.id.btn_back).setOnClickListener(this);

		mListAgreement = (ListView) layout.findViewById(R.id.list_agreement);

		((Button) layout.findViewById(R.id.btn_back)).setText(getString(R.string.BTN_AGREEMENT));

		mListAdapter = new AgreementListAdapter(mActivity, R.layout.agreement_list_item, mAgreeementData, false);
		mListAgreement.setAdapter(mListAdapter);

		mChkAgreeAll = (CheckBox) layout.findViewById(R.id.chk_agree_all);
		mChkAgreeAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;

		case R.id.btn_agree:
			for (AgreementData agreeData : mAgreeementData) {

				// An item counts as required unless _required is exactly "optional", so a null
				// value is required too. For example, one required item with _agree 0 triggers the
				// toast and returns before anything is saved or stamped.
				if ((agreeData._required == null || !agreeData._required.equals("optional"))) {
					if (agreeData._agree == 0 ) {
						Util.showToast(mActivity, R.string.required_agreement_msg);
						return;
					}
				}
			}

			// Every item gets the same timestamp format, optional items that were left unchecked
			// included.
			for (AgreementData agreeData : mAgreeementData) {
				agreeData._agreement_date_time = Util.getToday("yyyy-MM-dd HH:mm:ss");
			}
			// The cloud history is only sent when the database update reports at least one changed
			// row and a non-empty access token is stored.
			if (mDb.updateAgreementData(mAgreeementData) > 0) {

				if (Util.getPreference(mApp, "access_token").length() > 0) {
					SmartLogCloud.setAgreementHistory(mApp, mAgreeementData);
				}
			}

			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			// If the screen was opened for IoT login, it goes to the login screen with the
			// device-registered flag; otherwise it goes to the cloud screen.
			if(mIsIotLogin) {
				switchFragment(SmartLogLoginFragment.newInstance(mIsDeviceRegistered));
			} else {
				switchFragment(new SmartLogCloudFragment());
			}
			break;

		case R.id.chk_agree_all: {
			// A checked box sets every item's _agree to 1 and an unchecked box sets it to 0. The
			// adapter is then notified so the list redraws its checks.
			int isAgree = (mChkAgreeAll.isChecked()) ? 1 : 0;

			for (AgreementData agreeData : mListAdapter.getAllItems()) {
				agreeData._agree = isAgree;
			}

			mListAdapter.notifyDataSetChanged();
		}
		break;

		}
	}

	/**
	 * The agree-all box ends up checked only when no item has _agree 0; an empty list also leaves
	 * it checked.
	 */
	private void agreementCheckChanged() {
		boolean isAllCheck = true;
		for (AgreementData agreeData : mListAdapter.getAllItems()) {
			if (agreeData._agree == 0) {
				isAllCheck = false;
				break;
			}
		}
		mChkAgreeAll.setChecked(isAllCheck);
	}
}
