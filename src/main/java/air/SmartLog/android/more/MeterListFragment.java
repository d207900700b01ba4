/*
 * Lists the serial numbers of registered meters from the database and lets the user delete one
 * after a yes/no confirmation. queryDevice rebuilds the adapter from DBProc on create and on
 * Refresh, and shows a no-data text instead of the list when nothing is stored. Each row gets the
 * shared listener. It reads the serial from the clicked view's tag, deletes that meter and
 * rebuilds the list the same way.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.MeterListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.dialog.DialogYesNo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MeterListFragment extends BaseContainerFragment implements View.OnClickListener {

	private MeterListAdapter mAdapter;
	private DBProc mDb;
	private ListView mListDevice;
	private TextView mTxtNodata;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_more_meterlist, container, false);

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				/* 下のLayoutへのTouch Eventを横取りする */
				return true;
			}
		});

		// The database must be set before queryDevice runs below, and initView must run first so
		// the list and no-data views exist.
		mDb = mApp.getDatabase();

		initView(rootView);

		queryDevice();

		return rootView;
	}

	private void initView(LinearLayout view) {

		view.findViewById(R.id.btn_back).setOnClickListener(this);
		mListDevice = (ListView) view.findViewById(R.id.list_meter);
		mTxtNodata = (TextView) view.findViewById(R.id.txt_nodata);
	}

	/**
	 * Re-reads the device list whenever the base class triggers a refresh.
	 */
	@Override
	protected void Refresh() {

		super.Refresh();

		queryDevice();
	}
	
	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {

		case R.id.btn_back:

			backFragment();
			break;
		}
	}

	/**
	 * Passed to every adapter that is built, so rows in a rebuilt list delete through the same
	 * handler.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The clicked view's tag holds the serial as a String; the cast throws if the tag is
			// any other type.
			final String serial = (String) view.getTag();

			DialogYesNo dialog = DialogYesNo.newInstance(R.string.METER_MSG01);
			dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {

				@Override
				public void onDialogFinish(BaseDialog dialog, Object results) {

					boolean isDelete = false;
					
					if("true".equals((String) results)) {
						
						// The list is rebuilt only when at least one row was deleted; a count of 0
						// leaves the current list as shown.
						int cnt = mDb.deleteDevice(serial);
						if (cnt > 0) isDelete = true;
						
						if(isDelete) {
							
							if (mAdapter != null) mAdapter.clear();
							
							ArrayList<String> ary = mDb.queryDevice();
							
							mAdapter = new MeterListAdapter(mActivity, R.layout.meter_list_item, ary, listener);
							if (mAdapter == null || mAdapter.getCount() == 0) {
								mListDevice.setVisibility(View.GONE);
								mTxtNodata.setVisibility(View.VISIBLE);
							} else {
								mListDevice.setVisibility(View.VISIBLE);
								mTxtNodata.setVisibility(View.GONE);
							}
							mListDevice.setAdapter(mAdapter);
						}
					}
				}
			});
			dialog.show(mActivity.getFragmentManager(), "dialog");
		}
	};
	
	/**
	 * Clears the old adapter, builds a new one from the current rows and sets visibility: with no
	 * serials the list is hidden and the no-data text is shown.
	 */
	private void queryDevice() {

		getView();

		if (mAdapter != null) mAdapter.clear();

		ArrayList<String> ary = mDb.queryDevice();

		mAdapter = new MeterListAdapter(mActivity, R.layout.meter_list_item, ary, listener);
		mListDevice.setAdapter(mAdapter);

		if (mAdapter != null && mAdapter.getCount() > 0) {
			mListDevice.setVisibility(View.VISIBLE);
			mTxtNodata.setVisibility(View.GONE);
		} else {
			mListDevice.setVisibility(View.GONE);
			mTxtNodata.setVisibility(View.VISIBLE);
		}
	}
}
