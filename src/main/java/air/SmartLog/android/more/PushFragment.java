/*
 * Push notification settings with an ON/OFF switch stored as the boolean preference "push_on", a
 * push setup screen that opens only while the switch is on, and a received-message list that opens
 * at any time. onCreateView applies the stored value after initView has assigned the switch
 * button. togglePush writes the preference back along with the button's label and alignment.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class PushFragment extends BaseContainerFragment implements View.OnClickListener{
	
	private Button mBtnPushOn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_push, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		initView(view);
		// Must follow initView, which assigns mBtnPushOn; it also rewrites the stored value,
		// writing false when "push_on" was never set.
		togglePush(Util.getPreferenceBool(mActivity, "push_on", false));
		return view;
	}
	
	private void initView(LinearLayout view) {
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_setup_push).setOnClickListener(this);
		view.findViewById(R.id.btn_receivelist).setOnClickListener(this);
		
		mBtnPushOn = (Button) view.findViewById(R.id.btn_pushon);
		mBtnPushOn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btn_back) {
			backFragment();
		} else if(id == R.id.btn_setup_push) {
			// With the switch off, the setup button does nothing and gives no feedback.
			if(mBtnPushOn.isSelected()) switchFragment(new PushSetupFragment());
		} else if(id == R.id.btn_receivelist) {
			switchFragment(new PushListFragment());
		} else if(id == R.id.btn_pushon) {
			togglePush(!v.isSelected());
		}
	}
	
	private void togglePush(boolean enable)
	{
		// The button's selected state is the only in-memory copy of the setting, and onClick reads
		// it to decide the next value.
		mBtnPushOn.setSelected(enable);
		if(enable)
		{
			Util.setPreference(mActivity, "push_on", true);
			mBtnPushOn.setText("ON");
			mBtnPushOn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else
		{
			Util.setPreference(mActivity, "push_on", false);
			mBtnPushOn.setText("OFF");
			mBtnPushOn.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
	}
	
	
}
