/*
 * Settings screen for GKI with four controls: a master on/off switch, an auto-generation toggle, a
 * calculation-time window picked from a dialog, and a dialog that explains GKI. The state lives in
 * three preferences: PREF_IS_GKI_ON, PREF_IS_GKI_AUTO_GENERATE_ON and PREF_GKI_CALCULATE_TIME_IDX.
 * initView reads all three to set up the screen, and onClick writes them back as the user changes
 * things. The master switch only enables or disables the dependent controls and never changes
 * their stored values. The time index 0 to 3 maps to the 5-minute, 10-minute, 30-minute and 1-hour
 * labels, both at startup and after the dialog closes.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.dialog.DialogGKICalculationTime;
import air.SmartLog.android.dialog.DialogGKIDefinition;
import air.SmartLog.android.util.Util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GKIFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Master switch; its selected state mirrors PREF_IS_GKI_ON.
     */
    private Button mBtnGKI;
    private Button mBtnGKIAutoGeneration;
    private Button mBtnGKICalculationTime;
    private TextView mTxtGKIAutoGeneration;
    private TextView mTxtGKICalculationTime;
    private TextView mTxtGKICalculationTimeValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_more_gki, container, false);
        // Consumes every touch on the root layout so it does not reach views behind this fragment.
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
        ll.findViewById(R.id.btn_gki).setOnClickListener(this);
        ll.findViewById(R.id.btn_gki_auto_generation).setOnClickListener(this);
        // Clicks for the calculation time go to this whole row, not to btn_gki_calculation_time,
        // which only has its enabled state set. The row itself is never disabled here, so the
        // dialog opens whether or not GKI is on.
        ll.findViewById(R.id.layout_gki_calculation_time).setOnClickListener(this);
        ll.findViewById(R.id.layout_what_is_gki).setOnClickListener(this);

        mBtnGKI                     = (Button)   ll.findViewById(R.id.btn_gki);
        mBtnGKIAutoGeneration       = (Button)   ll.findViewById(R.id.btn_gki_auto_generation);
        mBtnGKICalculationTime      = (Button)   ll.findViewById(R.id.btn_gki_calculation_time);
        mTxtGKIAutoGeneration       = (TextView) ll.findViewById(R.id.txt_gki_auto_generation);
        mTxtGKICalculationTime      = (TextView) ll.findViewById(R.id.txt_gki_calculation_time);
        mTxtGKICalculationTimeValue = (TextView) ll.findViewById(R.id.txt_gki_calculation_time_value);

        // Both toggles default to off when the preference has never been written.
        mBtnGKI.setSelected(           Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON",               false));
        mBtnGKIAutoGeneration.setSelected(Util.getPreferenceBool(mActivity, "PREF_IS_GKI_AUTO_GENERATE_ON", false));
        
        int time_idx = Util.getPreferenceInt(mActivity, "PREF_GKI_CALCULATE_TIME_IDX", 0);
        // Starts from the 5-minute label so an index outside 0 to 3 still shows 5 minutes. A
        // stored 2, for example, shows the 30-minute label.
        String time_value = mActivity.getString(R.string.gki_within_5_minutes);
        switch(time_idx) {
        case 0: time_value = mActivity.getString(R.string.gki_within_5_minutes);  break;
        case 1: time_value = mActivity.getString(R.string.gki_within_10_minutes); break;
        case 2: time_value = mActivity.getString(R.string.gki_within_30_minutes); break;
        case 3: time_value = mActivity.getString(R.string.gki_within_1_hour);     break;
        }
        mTxtGKICalculationTimeValue.setText( time_value );

        // The dependent controls follow the master switch. A disabled button gets no click, so
        // auto-generation cannot be toggled while GKI is off, but its stored value is kept.
        if(mBtnGKI.isSelected()) {
            mBtnGKIAutoGeneration.setEnabled(true);
            mBtnGKICalculationTime.setEnabled(true); 
            mTxtGKIAutoGeneration.setEnabled(true);
            mTxtGKICalculationTime.setEnabled(true); 
            mTxtGKICalculationTimeValue.setEnabled(true);
        } else {
            mBtnGKIAutoGeneration.setEnabled(false);  
            mBtnGKICalculationTime.setEnabled(false);
            mTxtGKIAutoGeneration.setEnabled(false);  
            mTxtGKICalculationTime.setEnabled(false);
            mTxtGKICalculationTimeValue.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            backFragment();
            break;

        case R.id.btn_gki:
            // Clicking flips the current selected state and writes the new value. Turning GKI off
            // greys out the dependent controls in the same step.
            if(v.isSelected()) {
                v.setSelected(false);
                Util.setPreference(mActivity, "PREF_IS_GKI_ON", false);

                mBtnGKIAutoGeneration.setEnabled(false);
                mBtnGKICalculationTime.setEnabled(false);
                mTxtGKIAutoGeneration.setEnabled(false);
                mTxtGKICalculationTime.setEnabled(false);
                mTxtGKICalculationTimeValue.setEnabled(false);
            } else {
                v.setSelected(true);
                Util.setPreference(mActivity, "PREF_IS_GKI_ON", true);

                mBtnGKIAutoGeneration.setEnabled(true);
                mBtnGKICalculationTime.setEnabled(true); 
                mTxtGKIAutoGeneration.setEnabled(true);
                mTxtGKICalculationTime.setEnabled(true); 
                mTxtGKICalculationTimeValue.setEnabled(true);
            }
            break;

        case R.id.btn_gki_auto_generation:
            // Only reachable while the button is enabled, which means the master switch is on.
            if(v.isSelected()) {
                v.setSelected(false);
                Util.setPreference(mActivity, "PREF_IS_GKI_AUTO_GENERATE_ON", false);
            } else {
                v.setSelected(true);
                Util.setPreference(mActivity, "PREF_IS_GKI_AUTO_GENERATE_ON", true);
            }
            break;

        case R.id.layout_gki_calculation_time:
            // Reads the stored index fresh on each click and hands it to the dialog, so the dialog
            // is built from the last saved choice.
            int time_idx = Util.getPreferenceInt(mActivity, "PREF_GKI_CALCULATE_TIME_IDX", 0);
            DialogGKICalculationTime d = DialogGKICalculationTime.newInstance(time_idx);
            d.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                @Override
                public void onDialogFinish(BaseDialog dialog, Object extra) {
                    // The dialog's extra must be an Integer. The cast unboxes it, and any other
                    // type would throw here. The value is saved first, and then the label is
                    // rebuilt with the same mapping and 5-minute fallback as initView.
                    int idx = (Integer) extra;
                    Util.setPreference(mActivity, "PREF_GKI_CALCULATE_TIME_IDX", idx);
                    String str_time = mActivity.getString(R.string.gki_within_5_minutes);
                    switch(idx) {
                    case 0: str_time = mActivity.getString(R.string.gki_within_5_minutes);  break;
                    case 1: str_time = mActivity.getString(R.string.gki_within_10_minutes); break;
                    case 2: str_time = mActivity.getString(R.string.gki_within_30_minutes); break;
                    case 3: str_time = mActivity.getString(R.string.gki_within_1_hour);     break;
                    }
                    mTxtGKICalculationTimeValue.setText( str_time );
                }
            });
            // Shown through the activity's fragment manager with the tag "dialog", the same tag
            // the definition dialog uses.
            d.show(mActivity.getFragmentManager(), "dialog");
            break;

        case R.id.layout_what_is_gki:
            DialogGKIDefinition df = new DialogGKIDefinition();
            df.show(mActivity.getFragmentManager(), "dialog");
            break;
        }
    }
}
