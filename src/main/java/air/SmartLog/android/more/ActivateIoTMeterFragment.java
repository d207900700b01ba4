/*
 * Shows the outcome of activating an IoT meter, chosen by the result code passed to newInstance.
 * Code 0 shows the already-activated panel, 1 shows the completion panel, and any other value
 * shows the failure panel. Only the button inside the visible panel gets a click listener. The
 * register buttons go to verification when an access token is stored, and otherwise to the cloud
 * agreement or login screen. The reactivate button opens an activation web page through an
 * ACTION_VIEW intent.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;

public class ActivateIoTMeterFragment extends BaseContainerFragment implements View.OnClickListener {
	/**
	 * Defaults to 0, the already-activated case, when no arguments are set.
	 */
	private int _result;
	
	public static final ActivateIoTMeterFragment newInstance(int result) {
		ActivateIoTMeterFragment f = new ActivateIoTMeterFragment();

		Bundle args = new Bundle();
		args.putInt("result", result);

		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_more_activate_iot_meter, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		if(getArguments() != null) {
			_result = getArguments().getInt("result");
		}
		
		initView(view);
		return view;
	}

	private void initView(LinearLayout view) {
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		// Each branch makes exactly one of the three panels visible and wires only that panel's
		// button.
		if(_result == 0) {
			view.findViewById(R.id.layout_already_activated).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layout_activation_complete).setVisibility(View.GONE);
			view.findViewById(R.id.layout_activation_fail).setVisibility(View.GONE);
			view.findViewById(R.id.btn_register_1).setOnClickListener(this);
		} else if(_result == 1) {
			view.findViewById(R.id.layout_already_activated).setVisibility(View.GONE);
			view.findViewById(R.id.layout_activation_complete).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layout_activation_fail).setVisibility(View.GONE);
			view.findViewById(R.id.btn_register_2).setOnClickListener(this);
		} else {
			view.findViewById(R.id.layout_already_activated).setVisibility(View.GONE);
			view.findViewById(R.id.layout_activation_complete).setVisibility(View.GONE);
			view.findViewById(R.id.layout_activation_fail).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_reactivate).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		case R.id.btn_register_1:
		case R.id.btn_register_2:
		    // A non-empty stored access token leads straight to verification with argument 0.
		    if(Util.getPreference(getActivity(), "access_token").length() > 0) {
		    	switchFragment(VerifyIoTMeterFragment.newInstance(0));
		    } else {
				// The agreement screen is chosen only when agreement rows of type "sync" exist for
				// the device's current country and language. Otherwise the login screen opens.
				if(mApp.getDatabase().queryAgreement(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(), "sync").size() > 0) {
					switchFragment(SmartLogCloudAgreeFragment.newInstance(true, false));
				} else {
					switchFragment(SmartLogLoginFragment.newInstance(false));
				}
		    }
			break;
		case R.id.btn_reactivate:
			// With a stored encrypted IMEI, the page is opened with that value as the imei_key
			// parameter plus a bp_cd parameter. Otherwise the stored activation host is opened
			// over http with a callback_url parameter.
			if(Util.getPreference(mActivity, "thingplug_encrypted_imei").length() > 0) {
				String url = Uri.parse("https://m.catm1.sktelecom.com/index.do")
						.buildUpon()
						.appendQueryParameter("imei_key", Util.getPreference(mActivity, "thingplug_encrypted_imei"))
						.appendQueryParameter("bp_cd", "YOUR_PARTNER_CODE")
						.build().toString();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Request codes 1 and 2 mark which of the two pages was opened.
				startActivityForResult(intent, 1);
			} else {
				String url = Uri.parse("http://" + Util.getPreference(mActivity, "PREF_IOT_DEVICE_ACTIVATION_URL"))
						.buildUpon()
						.appendQueryParameter("callback_url", "https://smartlog.example/#/iotActivationComplete")
						.build().toString();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivityForResult(intent, 2);
			}
			break;
		}
	}
}
