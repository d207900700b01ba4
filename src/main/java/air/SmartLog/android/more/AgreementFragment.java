/*
 * Shows a back button and a list of agreement records read from the app database, matched to the
 * device locale's country and language. onCreateView takes the database from mApp before initView
 * wires the button and fills the list.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.AgreementListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.AgreementData;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class AgreementFragment extends BaseContainerFragment implements View.OnClickListener {

	private DBProc mDb;
	private ListView mListAgreement;
	
	/**
	 * The empty list is replaced by the query result in initView.
	 */
	private ArrayList<AgreementData> mAgreeementData=new ArrayList<AgreementData>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_agreement, container, false);

		// This must come before initView, which queries mDb.
		mDb = mApp.getDatabase();

		initView(layout);

		return layout;
	}

	private void initView(final LinearLayout layout) {

		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		
		// The query reruns whenever the view is created, passing country first, then language.
		mAgreeementData=mDb.queryAllAgreement(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage());
	
		mListAgreement= (ListView) layout.findViewById(R.id.list_agreement);
		AgreementListAdapter adapter=new AgreementListAdapter(mActivity, R.layout.agreement_list_item, mAgreeementData, true);
		mListAgreement.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Only the back button is handled; other ids fall through.
		case R.id.btn_back:
			backFragment();
			break;
		}

	}
}
