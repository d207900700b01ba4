/*
 * Shows the statistics menu, where each of four buttons opens a different report screen.
 * onCreateView inflates the layout, swallows touches that reach its root, and points every button
 * at this fragment's onClick. onClick then asks the host activity to replace the content with a
 * new report fragment.
 */
package air.SmartLog.android;

import air.SmartLog.android.report.ReportDailyFragment;
import air.SmartLog.android.report.ReportHandbookFragment;
import air.SmartLog.android.report.ReportMixedFragment;
import air.SmartLog.android.report.ReportTrendFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 統計画面
 */
public class ReportFragment extends BaseContainerFragment 
implements View.OnClickListener {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.fragment_report, container, false);
		
		// Returning true consumes every touch that reaches the root, so taps on empty areas do not
		// fall through to views lying beneath this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent c) {
				return true;
			}
		});
		
		initView(view);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	/**
	 * 画面の初期化
	 */
	private void initView(LinearLayout view) {
		// findViewById returns null when the inflated layout lacks the id, and the
		// setOnClickListener call that follows would then throw.
		LinearLayout btn_trend = (LinearLayout) view.findViewById(R.id.btn_trend);
		btn_trend.setOnClickListener(this);

		LinearLayout btn_daily_trend = (LinearLayout) view.findViewById(R.id.btn_daily_trend);
		btn_daily_trend.setOnClickListener(this);
		
		LinearLayout btn_handbook = (LinearLayout) view.findViewById(R.id.btn_handbook);
		btn_handbook.setOnClickListener(this);
		
		LinearLayout btn_mixed = (LinearLayout) view.findViewById(R.id.btn_mixed);
		btn_mixed.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		// Each click builds a fresh report fragment. The cast assumes the host is a MainActivity
		// and throws ClassCastException otherwise. Ids that match no case do nothing.
		switch(v.getId()) {
			case R.id.btn_trend:
				((MainActivity)getActivity()).switchContent(new ReportTrendFragment());
				break;
			case R.id.btn_daily_trend:
				((MainActivity)getActivity()).switchContent(new ReportDailyFragment());
				break;
			case R.id.btn_handbook:
				((MainActivity)getActivity()).switchContent(new ReportHandbookFragment());
				break;
			case R.id.btn_mixed:
				((MainActivity)getActivity()).switchContent(new ReportMixedFragment());
				break;
		}
	}
	
}
