/*
 * Shows a cloud account login screen with ID and password fields and buttons for back, sign-up,
 * password search and login. The fragment's arguments carry whether the device is already
 * registered, which decides where a successful login leads. Login runs on a worker thread, which
 * then posts the navigation back to the main thread through a shared Handler. A runtime-permission
 * helper and its result callback share request code 1. When a permission is denied, they send the
 * user back and either explain the denial or offer the app's settings page.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SmartLogLoginFragment extends BaseContainerFragment implements View.OnClickListener {
    /**
     * Client credentials read from preferences when the view is created and passed unchanged to
     * every login call.
     */
    private String _app_id;
    private String _app_secret;
    /**
     * Bound to the main looper so the login thread can hand UI work such as navigation back to the
     * main thread.
     */
    private Handler _handler;

    private SmartlogApp _app;

    private LinearLayout _layout;
    private EditText _edtId;
    private EditText _edtPw;

    /**
     * Chooses the target after a successful login: true returns to the previous fragment, false
     * opens device verification.
     */
    private boolean _isDeviceRegistered;

    /**
     * Stores the flag under the same "isDeviceRegistered" key that onCreateView reads back, so it
     * survives fragment re-creation through the arguments bundle.
     */
    public static final SmartLogLoginFragment newInstance(boolean isRegisteredDevice) {
        SmartLogLoginFragment fragment = new SmartLogLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isDeviceRegistered", isRegisteredDevice);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_smartlog_login, container, false);
        // Returning true consumes every touch that reaches the root layout itself, so taps on
        // empty areas end here and are not handed on.
        _layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Without arguments the flag keeps its default of false, so a successful login would lead
        // to device verification.
        if (getArguments() != null) {
            _isDeviceRegistered = getArguments().getBoolean("isDeviceRegistered");
        }

        _app = (SmartlogApp)getActivity().getApplication();
        _handler = new Handler(Looper.getMainLooper());
        _app_id = Util.getPreference(getActivity(), "app_id");
        _app_secret = Util.getPreference(getActivity(), "app_secret");

        initView(_layout);
        return _layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Starts as granted, so any other request code, or code 1 with a granted first result,
        // leads to no action.
        boolean flag = true;
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if(0 < grantResults.length) {
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        flag = false;
                    }
                } else {
                    flag = false;
                }
            }
            break;
        }

        if (flag == false) {
            // Leaves the screen 200 ms later on any denial; the dialog or toast below is shown
            // meanwhile.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backFragment();
                }
            }, 200);

            // After a denial, a false rationale flag means the system will no longer show the
            // prompt, so the user is offered the app's settings page instead of a plain toast.
            boolean shouldNotAsked = !shouldShowRequestPermissionRationale(permissions[0]);
            if (shouldNotAsked) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getString(R.string.permission_required))
                        .setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.MORE_VEB_SYNC), mActivity.getString(R.string.phone)))
                        .setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                mActivity.startActivity(intent);

                            }
                        })
                        .setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.MORE_VEB_SYNC), mActivity.getString(R.string.phone)));
            }
        }
    }


    /**
     * Returns true only if the permission is already held; otherwise it starts a request with code
     * 1 and returns false, and the outcome arrives later in the result callback.
     */
    public boolean checkAndRequestPermission(String permission) {
        boolean granted = false;
        int permissionResult = PermissionChecker.checkSelfPermission(mActivity, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean shouldRequest = false;
            boolean requestPermissionExplanation = shouldShowRequestPermissionRationale(permission);
            // 처음 요청 거나, 이전에 사용자가 권한을 거부하면서 Never를 선택한 경우
            if (!requestPermissionExplanation) {
                shouldRequest = true;
            } else {
                shouldRequest = true;
            }

            if (shouldRequest) {
                // 아래 코드에서 실제 requestPermissions API를 호출하게 되면
                // 해당 Activity 혹은 Fragment에 onRequestPermissionsResult() 메소드의 콜백을 받게 된다.
                ActivityCompat.requestPermissions(mActivity, new String[]{ permission }, 1);
            } else {
                // 아래 코드에서 실제 requestPermissions API를 호출하게 되면
                // 해당 Activity 혹은 Fragment에 onRequestPermissionsResult() 메소드의 콜백을 받게 된다.
                ActivityCompat.requestPermissions(mActivity, new String[]{ permission }, 1);
            }
            granted = false;
        } else {
            // 이미 해당 퍼미션에 대해서 사용자가 허용을 한 경우
            granted = true;
        }
        return granted;
    }


    /**
     * Creates the device UUID once, when none is stored yet, then wires the four buttons to
     * onClick and binds the two input fields.
     */
    private void initView(LinearLayout layout) {
        // An empty stored value counts as missing, so an existing UUID is never replaced and the
        // same value is sent with each login.
        if (Util.getPreference(mActivity.getApplicationContext(), "device_uuid").length() <= 0) {
            Util.setPreference(mActivity.getApplicationContext(), "device_uuid", Util.createDeviceUUID(mActivity));
        }

        layout.findViewById(R.id.btn_back).setOnClickListener(this);
        layout.findViewById(R.id.btn_signup).setOnClickListener(this);
        layout.findViewById(R.id.btn_search_pwd).setOnClickListener(this);
        layout.findViewById(R.id.btn_login).setOnClickListener(this);

        _edtId = (EditText)layout.findViewById(R.id.edt_id);
        _edtPw = (EditText)layout.findViewById(R.id.edt_pw);
    }

    @Override
    public void onClick(View v) {
        // The input manager is fetched for every click but used only on the login path to close
        // the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.btn_back: {
                backFragment();
                break;
            }

            case R.id.btn_login: { // 로그인
                // Both inputs are trimmed, so a password of only spaces counts as empty and is
                // rejected below.
                final String id = _edtId.getText().toString().trim();
                final String pw = _edtPw.getText().toString().trim();
                final String client_uuid = Util.getPreference(getActivity(), "device_uuid");

                // The ID is checked before the password, so when both are empty only the ID
                // message is shown.
                if (id.length() == 0) {
                    Util.showToast(_app, R.string.SENSEDIARY_MSG03);
                    return;
                }
                if (pw.length() == 0) {
                    Util.showToast(_app, R.string.LoginPopup_10);
                    return;
                }
                imm.hideSoftInputFromWindow(_edtId.getWindowToken(), 0);

                // The network login runs off the main thread; any UI change it makes on success
                // goes through _handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives this worker thread a message queue so calls made here that need a
                        // Looper on the current thread do not fail; the queue is quit at the end
                        // of run.
                        Looper.prepare();
                        try {
                            Util.startLoginProgress(getActivity());

                            // Each failure result only shows a message and leaves the user on this
                            // screen to try again.
                            switch (SmartLogCloud.login(getActivity(), id, pw, _app_id, _app_secret, client_uuid)) {

                                // 등록되지 않은 이메일
                                case login_fail_no_id: {
                                    Util.showToast(_app, R.string.PUSH_MSG19);
                                    break;
                                }

                                // 암호 오류
                                case login_fail_wrong_pw: {
                                    Util.showToast(_app, R.string.cloud_login_wrong_pw);
                                    break;
                                }

                                // 검토 중인 이메일 주소
                                case login_fail_processing_email: {
                                    Util.showToast(_app, R.string.cloud_login_processing_email);
                                    break;
                                }

                                // 로그인 실패
                                case login_fail: {
                                    Util.showToast(_app, R.string.SENSEDIARY_MSG06);
                                    break;
                                }

                                // 로그인 성공
                                case login_success: {
                                    // Navigation is posted to the main thread because fragment
                                    // transactions must run there, not on this worker thread.
                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.showToast(_app, R.string.login_succeeded);
                                            if (_isDeviceRegistered) {
                                                backFragment();
                                            } else {
                                                switchFragment(VerifyIoTMeterFragment.newInstance(0));
                                            }
                                        }
                                    });
                                    // Saved right after posting, so the ID is stored even before
                                    // the posted navigation runs.
                                    Util.setPreference(getActivity(), "cloud_auto_save_id", id);
                                    break;
                                }
                            }
                        }
                        catch (final Exception e) {
                        }
                        // Runs after every outcome, success, failure or exception, so the progress
                        // indicator started above is always closed.
                        Util.finishLoginProgress(getActivity());
                        Looper.myLooper().quit();
                    }
                }).start();

                break;
            }

            case R.id.btn_signup: { // 회원 가입
                // Without a network the browser is not opened and only a toast is shown; searching
                // for a password follows the same rule.
                if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }
                signup();
                break;
            }

            case R.id.btn_search_pwd: { // 암호 찾기
                if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }
                searchPwd();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Opens the sign-up agreement page in an external app that handles web links; if no such app
     * exists the exception is caught and nothing happens.
     */
    private void signup() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://cloud.example/#/agreement"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Opens the email search page in the same way as signup, also doing nothing when no app can
     * handle the link.
     */
    private void searchPwd() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://cloud.example/#/searchEmail"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

    }
}
