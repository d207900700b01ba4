/*
 * Lets the user switch three meal flags (premeal, postmeal, fasting) on or off and pick a default
 * flag from "no mark" plus those three, keeping every choice in preferences. onCreateView inflates
 * the layout, fills the view arrays through initView, then replays the stored on/off states
 * through toggleFlagButton and checks the stored default radio. Flag button index i always pairs
 * with radio index i+1, and radio index 0 is the "no mark" choice. When the user turns a flag off,
 * its radio is hidden and the default falls back to "no mark", so the default never points at a
 * hidden choice.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BluetoothSettingFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Indexes 0, 1 and 2 are premeal, postmeal and fasting, matching _rdoFlag indexes 1, 2 and 3.
     */
    private Button          _btnFlag[] = new Button[3];
    private RadioGroup      _radioGroupMealFlag;
    private RadioButton[]   _rdoFlag = new RadioButton[4];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_more_bluetooth_setting, container, false);
        // Returning true consumes every touch on the root layout, so touches on empty areas stop
        // here and do not reach views behind this fragment.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Must run before the preference replay below, because toggleFlagButton and
        // setRadioButtonVisible index into the arrays that initView fills.
        initView(ll);

        boolean is_premeal_on  = Util.getPreferenceBool (mActivity, "ble_meter_premeal_on",  true);
        boolean is_postmeal_on = Util.getPreferenceBool (mActivity, "ble_meter_postmeal_on", true);
        boolean is_fasting_on  = Util.getPreferenceBool (mActivity, "ble_meter_fasting_on",  true);
        // isFromClick is false here, so restoring an OFF flag only writes the same value back and
        // leaves the stored default flag untouched.
        toggleFlagButton(is_premeal_on,  "ble_meter_premeal_on",  0, false);
        toggleFlagButton(is_postmeal_on, "ble_meter_postmeal_on", 1, false);
        toggleFlagButton(is_fasting_on,  "ble_meter_fasting_on",  2, false);

        setRadioButtonVisible(_rdoFlag[1], is_premeal_on);
        setRadioButtonVisible(_rdoFlag[2], is_postmeal_on);
        setRadioButtonVisible(_rdoFlag[3], is_fasting_on);

        // The stored value indexes _rdoFlag directly, so it must be 0 to 3. For example, 2 checks
        // the postmeal radio, and that check fires the group listener, which writes 2 back.
        int def_flag = Util.getPreferenceInt(mActivity, "ble_meter_default_flag", 0);
        _rdoFlag[def_flag].setChecked(true);

        return ll;
    }

    private void setRadioButtonVisible(RadioButton rdo, boolean visible) {
        if(visible) rdo.setVisibility(View.VISIBLE);
        else        rdo.setVisibility(View.GONE);
    }

    private void initView(LinearLayout ll) {
        ll.findViewById(R.id.btn_back).setOnClickListener(this);
        ll.findViewById(R.id.btn_reset).setOnClickListener(this);

        _btnFlag[0] = (Button) ll.findViewById(R.id.btn_ble_flag_premeal);
        _btnFlag[1] = (Button) ll.findViewById(R.id.btn_ble_flag_postmeal);
        _btnFlag[2] = (Button) ll.findViewById(R.id.btn_ble_flag_fasting);
        for(int i=0; i<_btnFlag.length; i++) {
            _btnFlag[i].setOnClickListener(this);
        }

        _radioGroupMealFlag = (RadioGroup) ll.findViewById(R.id.radiogroup_meal_flag);
        // Maps the checked radio id to 0 to 3, the same order as _rdoFlag, so the stored value can
        // be used as an index in onCreateView.
        _radioGroupMealFlag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {         
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                case R.id.rdo_nomark:   Util.setPreference(mActivity, "ble_meter_default_flag", 0); break;
                case R.id.rdo_premeal:  Util.setPreference(mActivity, "ble_meter_default_flag", 1); break;
                case R.id.rdo_postmeal: Util.setPreference(mActivity, "ble_meter_default_flag", 2); break;
                case R.id.rdo_fasting:  Util.setPreference(mActivity, "ble_meter_default_flag", 3); break;
                }
            }
        });

        _rdoFlag[0] = (RadioButton) ll.findViewById(R.id.rdo_nomark);
        _rdoFlag[1] = (RadioButton) ll.findViewById(R.id.rdo_premeal);
        _rdoFlag[2] = (RadioButton) ll.findViewById(R.id.rdo_postmeal);
        _rdoFlag[3] = (RadioButton) ll.findViewById(R.id.rdo_fasting);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            backFragment();
            break;
        // Reset turns all three flags on and makes "no mark" the default. Checking radio 0 already
        // stores 0 through the group listener, and the explicit write stores it again.
        case R.id.btn_reset:
            toggleFlagButton(true, "ble_meter_premeal_on",  0, true);
            toggleFlagButton(true, "ble_meter_postmeal_on", 1, true);
            toggleFlagButton(true, "ble_meter_fasting_on",  2, true);

            _rdoFlag[0].setChecked(true);
            Util.setPreference(mActivity, "ble_meter_default_flag", 0);

            break;
        case R.id.btn_ble_flag_premeal:
            // Passing the negated selected state flips the flag. For example, a selected premeal
            // button becomes OFF.
            toggleFlagButton(!v.isSelected(), "ble_meter_premeal_on", 0, true);
            break;
        case R.id.btn_ble_flag_postmeal:
            toggleFlagButton(!v.isSelected(), "ble_meter_postmeal_on", 1, true);
            break;
        case R.id.btn_ble_flag_fasting:
            toggleFlagButton(!v.isSelected(), "ble_meter_fasting_on", 2, true);
            break;
        default:
            break;
        }
    }

    /**
     * Applies one flag state in a single place: it sets the button's selected state, writes
     * pref_key, and shows ON aligned left or OFF aligned right. It also shows or hides the
     * matching radio at idx+1, so idx 2 (fasting) controls _rdoFlag[3].
     */
    private void toggleFlagButton(boolean isSelected, String pref_key, int idx, boolean isFromClick) {
        _btnFlag[idx].setSelected(isSelected);
        if(isSelected) {
            Util.setPreference(mActivity, pref_key, true);
            _btnFlag[idx].setText("ON");
            _btnFlag[idx].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            setRadioButtonVisible(_rdoFlag[idx+1], true);
        } else {
            Util.setPreference(mActivity, pref_key, false);
            _btnFlag[idx].setText("OFF");
            _btnFlag[idx].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            setRadioButtonVisible(_rdoFlag[idx+1], false);
            // Only a user click resets the default. If the removed flag was the checked default,
            // the selection would otherwise stay on a hidden radio.
            if(isFromClick) {
                _rdoFlag[0].setChecked(true);  // 0:<none> mark
                Util.setPreference(mActivity, "ble_meter_default_flag", 0);
            }
        }
    }
}
