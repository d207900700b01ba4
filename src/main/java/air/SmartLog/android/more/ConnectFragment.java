/*
 * Menu of ways to connect a meter. The cable, BLE and NFC entries open ConnectHelpFragment with
 * the mode strings "cable", "ble" and "nfc", and the BLE settings entry opens
 * BluetoothSettingFragment. initView wires every entry to onClick and shows the BLE settings row
 * only when the device language is Korean. Before opening BLE help, onClick checks that the device
 * reports Bluetooth LE support. A successful activity result carrying a "menu" extra is passed to
 * the host activity's setMenu.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;

public class ConnectFragment extends BaseContainerFragment implements View.OnClickListener {

	private static final String ACTION_BLE_CONNECT = "air.SmartLog.android.intent.action.BLE_CONNECT";
	private static final int REQUEST_BLE_CONNECT = 1003;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_more_connect, container, false);
        // Consumes every touch on the root layout so it does not pass to views behind this
        // fragment.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initView(ll);

        return ll;
    }

    private void initView(LinearLayout ll) {
        ll.findViewById(R.id.btn_back).setOnClickListener(this);
        ll.findViewById(R.id.btn_otg).setOnClickListener(this);
        ll.findViewById(R.id.btn_bluetooth).setOnClickListener(this);
        ll.findViewById(R.id.btn_bluetooth_setting).setOnClickListener(this);
        ll.findViewById(R.id.btn_nfc).setOnClickListener(this);

        // ble setting 메뉴는 한국어 로케일에서만 보이게 처리함.
        if("ko".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            ll.findViewById(R.id.btn_bluetooth_setting).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.line_bluetooth_setting).setVisibility(View.VISIBLE);
        } else {
            ll.findViewById(R.id.btn_bluetooth_setting).setVisibility(View.GONE);
            ll.findViewById(R.id.line_bluetooth_setting).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            backFragment();
            break;
        case R.id.btn_otg:
            switchFragment(ConnectHelpFragment.newInstance("cable"));
            break;
        case R.id.btn_bluetooth:
            // Devices without Bluetooth LE get a warning toast and a log line instead of the BLE
            // help screen; the break leaves the switch before any fragment is opened.
            if(!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                String msg = mActivity.getString(R.string.ValidationWarningPopup_31);
                Util.showToast(mActivity, msg);
                Util.log("-- ble feature null--");
                break;  
            }
            // Any exception while creating or switching to the BLE help fragment is caught and
            // shown as a fixed "not supported on this device" toast instead of crashing.
            try {
                switchFragment(ConnectHelpFragment.newInstance("ble"));
            } catch(Exception e) {
                Util.showToast(mActivity, "이 기기에서는 지원하지 않는 기능입니다.");
            }
            break;
        case R.id.btn_bluetooth_setting:
            // A fresh BluetoothSettingFragment is created on each click, and it reads its state
            // from preferences.
            switchFragment(new BluetoothSettingFragment());
            break;
        case R.id.btn_nfc:
            switchFragment(ConnectHelpFragment.newInstance("nfc"));
            break;
        default:
            break;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored. A result without a "menu" extra
		// passes 0 to setMenu.
		if(resultCode != Activity.RESULT_OK || data == null) return;

		int menuId = data.getIntExtra("menu", 0);
		mActivity.setMenu(menuId);
	}
}
