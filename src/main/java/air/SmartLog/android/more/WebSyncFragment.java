package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;

public class WebSyncFragment extends BaseContainerFragment implements View.OnClickListener {
    private DBProc mDb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_web_sync, container, false);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mDb = mApp.getDatabase();
        initView(layout);

        return layout;
    }

    private void initView(LinearLayout layout) {
        TelephonyManager telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = telephonyManager.getNetworkOperator();
        String mcc = "";
        if (operator != null && operator.length() > 2) {
            mcc = operator.substring(0, 3);
        }

        if (mcc.startsWith("2") || MainActivity._isDeveloperMode) {

            layout.findViewById(R.id.btn_mendor).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_mendor).setVisibility(View.VISIBLE);
        } else {

            layout.findViewById(R.id.btn_mendor).setVisibility(View.GONE);
            layout.findViewById(R.id.line_mendor).setVisibility(View.GONE);
        }

        layout.findViewById(R.id.btn_back).setOnClickListener(this);

        LinearLayout btnSmartlog = (LinearLayout) layout.findViewById(R.id.btn_smartlog);
        btnSmartlog.setOnClickListener(this);

        LinearLayout btnMendor = (LinearLayout) layout.findViewById(R.id.btn_mendor);
        btnMendor.setOnClickListener(this);

        LinearLayout btnSensDiary = (LinearLayout) layout.findViewById(R.id.btn_sensediary);
        btnSensDiary.setOnClickListener(this);

        LinearLayout btnSmartlogCilinic = (LinearLayout) layout.findViewById(R.id.btn_smartlog_clinic);
        btnSmartlogCilinic.setOnClickListener(this);

        LinearLayout btnSamsungHealth = (LinearLayout) layout.findViewById(R.id.btn_samsung_health);
        btnSamsungHealth.setOnClickListener(this);

        // 센스다이어리 서비스는 한국어에서만 사용
        if(!Locale.getDefault().getLanguage().equalsIgnoreCase("ko")){
            layout.findViewById(R.id.btn_sensediary).setVisibility(View.GONE);
            layout.findViewById(R.id.line_sensdiary).setVisibility(View.GONE);
        }else{
            layout.findViewById(R.id.btn_sensediary).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_sensdiary).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                backFragment();
                break;
            case R.id.btn_smartlog:
                if (Util.getPreference(mApp, "access_token").length() <= 0) {
                    //약관동의 여부 검사
                    if (mDb.queryAgreement(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(),"sync").size() > 0) {
                        switchFragment(SmartLogCloudAgreeFragment.newInstance(false, false));
                        return;
                    }
                }
                switchFragment(new SmartLogCloudFragment());
                break;
            case R.id.btn_mendor:
                if(Util.getPreferenceBool(getActivity(), "PREF_MENDOR_AGREEMENT_STATUS", false)) switchFragment(new MendorBalanceFragment());
                else switchFragment(MendorBalanceAgreeFragment.newInstance(false));
                break;
            case R.id.btn_sensediary:
                switchFragment(new SensDiaryFragment());
                break;
            case R.id.btn_smartlog_clinic:
                switchFragment(new SmartLogClinicFragment());
                break;
            case R.id.btn_samsung_health:
            {
                //약관동의 여부 검사
                if(!mDb.isServiceAgreementAgreed(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage(),"shealth")){
                    Util.showToast(mActivity, R.string.required_skt_agreement_msg);
                    switchFragment(new AgreementFragment());
                    return;
                }

                mApp.getMainActivity().connectSHealth();
            }
            break;
        }
    }
}
