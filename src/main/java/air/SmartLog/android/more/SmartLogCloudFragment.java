/*
 * Shows a cloud-account screen that is either a login form or a sync page, depending on whether a
 * non-empty "access_token" preference exists. Login and manual sync run on short-lived worker
 * threads, and their view changes are posted to a main-thread Handler. A broadcast receiver is
 * registered in onCreateView and unregistered in onDestroyView; it refreshes the last-sync label
 * or forces a return to the login form. Session state lives only in preferences: initSyncSettings
 * clears the token and sync options, and showLoginPage and showSyncPage rebind views and refill
 * them from those preferences. Signup, password search, account deletion and help open pages in an
 * external browser.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.util.SmartLogCloud;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Fragment that switches one inflated layout between login and sync modes, and handles all button
 * clicks itself through onClick.
 */
public class SmartLogCloudFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; every view lookup in this class goes through it.
     */
    private LinearLayout _layout;
    /**
     * Bound in showLoginPage, so it is only valid after the login form has been shown at least
     * once.
     */
    private EditText _edtId;
    private EditText _edtPw;
    /**
     * The two checkboxes and two labels below are bound only in showSyncPage.
     */
    private CheckBox _chkAuto;
    private CheckBox _chkWifi;
    private TextView _txtLastSync;
    private TextView _txtLoginInfo;
    /**
     * Read once in onCreateView and passed unchanged to the login and token-check calls.
     */
    private String _app_id;
    private String _app_secret;
    /**
     * Used only to ask whether a device is registered when choosing the logout message.
     */
    private DBProc mDb;

    private SmartlogApp _app;
    private Handler _handler;

    /**
     * False while the login form is showing; it gates the auto-sync listener so that restoring the
     * checkbox state does not broadcast timer intents.
     */
    private boolean _isSyncPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        _layout = (LinearLayout) inflater.inflate(R.layout.fragment_more_smartlog_cloud, container, false);
        // Returning true consumes every touch that reaches the root layout, so touches do not fall
        // through to whatever lies behind this fragment.
        _layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        _app = (SmartlogApp) getActivity().getApplication();
        mDb = new DBProc(mActivity);
        // Bound to the main looper so the worker threads in onClick can hand view updates back to
        // the UI thread.
        _handler = new Handler(Looper.getMainLooper());

        _app_id = Util.getPreference(getActivity(), "app_id");
        _app_secret = Util.getPreference(getActivity(), "app_secret");

        // On Android 8.0 and later, the receiver is registered as not exported, so it hears only
        // broadcasts from this app; older versions use plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.registerReceiver(_intentReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(_intentReceiver, makeIntentFilter());
        }

        // Runs after the receiver, the handler and the app credentials are set up, because
        // initView may immediately show the sync page.
        initView(_layout);

        return _layout;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; each view creation registers exactly once,
        // so each destruction must unregister once.
        mActivity.unregisterReceiver(_intentReceiver);
        super.onDestroyView();
    }

    /**
     * Reacts to the two actions in makeIntentFilter: a finished sync refreshes the label, and a
     * rejected login resets the session.
     */
    private final BroadcastReceiver _intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getBooleanExtra("has_sync_data", false);

            switch (action) {
                // The label text is re-read from the "cloud_last_sync" preference rather than
                // taken from the intent.
                case "air.SmartLog.android.INTENT_SYNC_SUCCESS":
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _txtLastSync.setText(Util.getPreference(getActivity(), "cloud_last_sync"));
                        }
                    });
                    break;
                // Preferences are cleared right away; the saved id and password are wiped and the
                // form is shown on the main thread.
                case "air.SmartLog.android.INTENT_LOGIN_FAIL":
                    initSyncSettings();

                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Util.setPreference(getActivity(), "cloud_auto_save_id", "");
                            Util.setPreference(getActivity(), "cloud_auto_save_pw", "");

                            showLoginPage();
                            Util.showToast(_app, R.string.login_again_msg);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Lists exactly the two actions handled in _intentReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("air.SmartLog.android.INTENT_LOGIN_FAIL");
        intentFilter.addAction("air.SmartLog.android.INTENT_SYNC_SUCCESS");

        return intentFilter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used by checkAndRequestPermission.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which is what a cancelled request returns, is
                // treated the same as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // On any denial the screen is closed after a 200 ms delay and the main
                    // activity's tabs are refreshed.
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backFragment();
                            ((MainActivity) getActivity()).updateTab();
                        }
                    }, 200);

                    // After a denial, a false rationale means the user chose not to be asked
                    // again; an empty permissions array is handled the same way.
                    boolean shouldShowRationale = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);

                    // permanently denied
                    if (!shouldShowRationale) {
                        // For a permanent denial, the user can only grant the permission from the
                        // system settings, so a non-cancelable dialog offers to open them.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(mActivity.getString(R.string.permission_required))
                                .setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.MORE_VEB_SYNC), mActivity.getString(R.string.phone)))
                                .setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the details page for this app, chosen by its
                                        // package name in a "package:" URI.
                                        Intent intent = new Intent((Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        mActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    } else {
                        // For an ordinary denial, a toast asks the user to allow the permission
                        // next time.
                        Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.MORE_VEB_SYNC), mActivity.getString(R.string.phone)));
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts a request with code
     * 1 and returns false, and the outcome arrives later in onRequestPermissionsResult. Both
     * rationale branches issue the same request.
     */
    public boolean checkAndRequestPermission(String permission) {
        int result = PermissionChecker.checkSelfPermission(mActivity, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // permission denied
            // should we show an explanation?
            if (shouldShowRequestPermissionRationale(permission)) {
                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1);
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1);
            }
            return false;
        }

        // permission granted
        return true;
    }

    private void initView(LinearLayout layout) {
        // Create device UUID
        String uuid = Util.getPreference(mActivity.getApplicationContext(), "device_uuid");
        // A device UUID is generated only once, when the stored value is empty, and is later sent
        // as client_uuid on each login.
        if (uuid.length() <= 0) {
            Util.setPreference(mActivity.getApplicationContext(), "device_uuid", Util.createDeviceUUID(mActivity));
        }

        // A missing network only triggers a warning toast; a logged-in user still sees the sync
        // page.
        if (isLogin()) {
            if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                Util.showToast(mActivity, R.string.msg_networkerr);
            }
            showSyncPage();
        } else {
            showLoginPage();
        }

        // The sync row gets its click listener in showSyncPage, because it exists only in sync
        // mode.
        layout.findViewById(R.id.btn_back).setOnClickListener(this);
        layout.findViewById(R.id.btn_signup).setOnClickListener(this);
        layout.findViewById(R.id.btn_search_pwd).setOnClickListener(this);
        layout.findViewById(R.id.layout_login).setOnClickListener(this);
        layout.findViewById(R.id.btn_delete_account).setOnClickListener(this);
        layout.findViewById(R.id.layout_sync_help).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Used only to hide the keyboard before a login attempt.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (v.getId()) {
            case R.id.btn_back:
                backFragment();
                ((MainActivity) getActivity()).updateTab();
                break;

            case R.id.btn_signup:
                // The signup, password search and account deletion pages need the network, so each
                // one is blocked with a toast when the network is unavailable.
                if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }

                signup();
                break;

            case R.id.btn_search_pwd:
                if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }

                searchPwd();
                break;

            // The same row acts as logout when a token exists and as login otherwise.
            case R.id.layout_login:
                if (isLogin()) {
                    DialogYesNo dialog;
                    // Only the confirmation text depends on whether a device is registered; both
                    // dialogs take the same action when confirmed.
                    if (mDb.hasRegisteredIoTDevice()) {
                        dialog = DialogYesNo.newInstance(R.string.logout_confirm_msg_with_iot_meter);
                        dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                            @Override
                            public void onDialogFinish(BaseDialog dialog, Object result) {
                                // The dialog reports YES as the string "true"; any other result
                                // leaves the session untouched.
                                if ("true".equals((String) result)) { // YES
                                    // The token and sync options are cleared first, so isLogin is
                                    // already false when the form is shown.
                                    initSyncSettings();

                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.setPreference(getActivity(), "cloud_auto_save_id", "");
                                            Util.setPreference(getActivity(), "cloud_auto_save_pw", "");

                                            showLoginPage();
                                            Util.showToast(_app, R.string.logout_succeeded);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        dialog = DialogYesNo.newInstance(R.string.logout_confirm_msg);
                        dialog.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
                            @Override
                            public void onDialogFinish(BaseDialog dialog, Object result) {
                                if ("true".equals((String) result)) { // YES
                                    initSyncSettings();

                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.setPreference(getActivity(), "cloud_auto_save_id", "");
                                            Util.setPreference(getActivity(), "cloud_auto_save_pw", "");

                                            showLoginPage();
                                            Util.showToast(_app, R.string.logout_succeeded);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    dialog.show(mActivity.getFragmentManager(), "dialog");
                } else {
                    // Both inputs are trimmed, so a field containing only spaces counts as empty
                    // and stops the attempt with a toast.
                    final String id = _edtId.getText().toString().trim();
                    final String pw = _edtPw.getText().toString().trim();
                    final String client_uuid = Util.getPreference(getActivity(), "device_uuid");

                    if (id.length() == 0) {
                        Util.showToast(_app, R.string.SENSEDIARY_MSG03);
                        return;
                    }
                    if (pw.length() == 0) {
                        Util.showToast(_app, R.string.LoginPopup_10);
                        return;
                    }

                    // The keyboard is hidden before the worker starts, while still on the UI
                    // thread.
                    imm.hideSoftInputFromWindow(_edtId.getWindowToken(), 0);

                    // Login runs on its own thread so the network call does not block the UI.
                    // Looper.prepare gives this thread a message queue for the toast and progress
                    // helpers it calls, and quit() at the end releases it.
                    Thread td = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();

                            try {
                                Util.startLoginProgress(getActivity());

                                // Each result maps to one toast. Only login_success changes the
                                // page, and that change is posted to the main thread.
                                switch (SmartLogCloud.login(getActivity(), id, pw, _app_id, _app_secret, client_uuid)) {
                                    case login_success:
                                        _handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSyncPage();
                                                Util.showToast(_app, R.string.login_succeeded);
                                            }
                                        });

                                        // The id is saved so the login form can prefill it and the
                                        // sync page can show it as the login info.
                                        Util.setPreference(getActivity(), "cloud_auto_save_id", id);
                                        break;

                                    case login_fail_no_id:
                                        Util.showToast(_app, R.string.PUSH_MSG19);
                                        break;

                                    case login_fail_wrong_pw:
                                        Util.showToast(_app, R.string.cloud_login_wrong_pw);
                                        break;

                                    case login_fail_processing_email:
                                        Util.showToast(_app, R.string.cloud_login_processing_email);
                                        break;

                                    case login_fail:
                                        Util.showToast(_app, R.string.SENSEDIARY_MSG06);
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {

                            }
                            // This runs after the try block, so the progress indicator is closed
                            // whether login succeeded, failed or threw.
                            Util.finishLoginProgress(getActivity());
                            Looper.myLooper().quit();
                        }
                    });
                    td.start();
                }
                break;

            case R.id.layout_sync:
                // With the Wi-Fi-only option on and no Wi-Fi connection, sync fails at once and no
                // worker thread is started.
                if (Util.getPreferenceBool(getActivity(), "cloud_wifi_check", false)) {
                    if (!Util.isWifiConnected(getActivity().getApplicationContext())) {
                        Util.showToast(mActivity, R.string.sync_failed);
                        return;
                    }
                }

                // The token is read on the UI thread before the worker starts, and the worker uses
                // that captured value.
                final String access_token = Util.getPreference(getActivity(), "access_token");
                Thread td = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        try {
                            Util.startLoginProgress(getActivity());

                            // As with login, the result is switched on, and only sync_success and
                            // login_fail touch the views.
                            switch (SmartLogCloud.checkAccessToken(getActivity(), access_token, _app_id, _app_secret, false)) {
                                case sync_success:
                                    try {
                                        final String lastSync = Util.getPreference(getActivity(), "cloud_last_sync");
                                        _handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the preference read returns null, the label
                                                // keeps its current text.
                                                if(lastSync != null) {
                                                    _txtLastSync.setText(lastSync);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {

                                    }

                                    Util.showToast(_app, R.string.sync_succeeded);
                                    break;

                                case sync_fail:
                                    Util.showToast(_app, R.string.sync_failed);
                                    break;

                                // A rejected token gets the same reset as the login-fail
                                // broadcast: preferences are cleared here, and the saved
                                // credentials and page switch are posted.
                                case login_fail:
                                    initSyncSettings();

                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Util.setPreference(getActivity(), "cloud_auto_save_id", "");
                                            Util.setPreference(getActivity(), "cloud_auto_save_pw", "");

                                            showLoginPage();
                                            Util.showToast(_app, R.string.login_again_msg);
                                        }
                                    });
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {

                        }

                        // As in the login thread, progress is closed on every path before the
                        // looper quits.
                        Util.finishLoginProgress(getActivity());
                        Looper.myLooper().quit();
                    }
                });
                td.start();
                break;

            case R.id.btn_delete_account:
                if (!Util.isAvailableNetwork(getActivity().getApplicationContext())) {
                    Util.showToast(mActivity, R.string.msg_networkerr);
                    return;
                }

                deleteAccount();
                break;

            case R.id.layout_sync_help:

                // The help page comes in Korean when the device language is "ko" and in English
                // for every other language.
                String chk_lang = "en";
                if (Locale.getDefault().getLanguage().equals("ko"))
                    chk_lang = "ko";

                Intent sync_help_intent = new Intent();
                sync_help_intent.setAction(Intent.ACTION_VIEW);
                sync_help_intent.setData(Uri.parse("http://cloud-service.example:16113/guide/mobile/?ver=1.0.0&lang=" + chk_lang));

                // Without an app that can open the link, the click does nothing.
                try {
                    startActivity(sync_help_intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
        }
    }

    /**
     * Opens the signup page in a browser; nothing happens if no app can handle it.
     */
    private void signup() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(
                "https://cloud-service.example/#/agreement"));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Opens the password search page in a browser; nothing happens if no app can handle it.
     */
    private void searchPwd() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(
                "https://cloud-service.example/#/searchEmail"));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Sends the token and the Base64 forms of the app id and secret as query parameters p1 to p3
     * on the account-closing page.
     */
    private void deleteAccount() {
        String query;
        final String access_token = Util.getPreference(getActivity(), "access_token");
        // Base64.DEFAULT ends its output with a newline, which the trim calls below remove; for
        // example, "abc" encodes to "YWJj\n" and is sent as "YWJj".
        final String app_id = Base64.encodeToString(Util.getPreference(getActivity(), "app_id").getBytes(), Base64.DEFAULT);
        final String app_secret = Base64.encodeToString(Util.getPreference(getActivity(), "app_secret").getBytes(), Base64.DEFAULT);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(3);
        params.add(new BasicNameValuePair("p1", access_token.trim()));
        params.add(new BasicNameValuePair("p2", app_id.trim()));
        params.add(new BasicNameValuePair("p3", app_secret.trim()));

        query = getURLQuery(params);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The query is appended directly after the page path, so it starts with the ';' that
        // getURLQuery puts before the first pair.
        intent.setData(Uri.parse("https://cloud-service.example/#/accountClose" + query));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Each pair becomes ';' followed by name=value, with the value percent-encoded by Uri.encode.
     * For example, (p1,"a b"),(p2,"x") gives ";p1=a%20b;p2=x". An empty list gives "". A pair that
     * throws is logged and leaves a lone ';' behind.
     */
    private String getURLQuery(List<BasicNameValuePair> param) {
        StringBuilder qry = new StringBuilder();
        for (BasicNameValuePair pair : param) {
            qry.append(";");
            try {
                qry.append(pair.getName());
                qry.append("=");
                qry.append(Uri.encode(pair.getValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return qry.toString();
    }

    /**
     * Hides every sync-mode view and shows the inputs, signup and password search. It rebinds the
     * edit fields, prefills them from the saved credentials, and clears the three last-sync
     * preferences every time it runs.
     */
    private void showLoginPage() {
        ((TextView) _layout.findViewById(R.id.txt_msg)).setVisibility(View.VISIBLE);
        ((LinearLayout) _layout.findViewById(R.id.layout_login_input)).setVisibility(View.VISIBLE);
        ((LinearLayout) _layout.findViewById(R.id.layout_login_info)).setVisibility(View.GONE);
        ((Button) _layout.findViewById(R.id.btn_login)).setText(R.string.LOGIN);
        ((Button) _layout.findViewById(R.id.btn_login)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_login, 0, 0, 0);
        ((LinearLayout) _layout.findViewById(R.id.layout_sync)).setVisibility(View.GONE);
        ((Button) _layout.findViewById(R.id.btn_delete_account)).setVisibility(View.GONE);
        ((Button) _layout.findViewById(R.id.btn_signup)).setVisibility(View.VISIBLE);
        ((Button) _layout.findViewById(R.id.btn_search_pwd)).setVisibility(View.VISIBLE);
        ((LinearLayout) _layout.findViewById(R.id.layout_sync_setting)).setVisibility(View.GONE);
        ((LinearLayout) _layout.findViewById(R.id.layout_last_sync)).setVisibility(View.GONE);

        _edtId = (EditText) _layout.findViewById(R.id.edt_id);
        _edtPw = (EditText) _layout.findViewById(R.id.edt_pw);

        _edtId.setText(Util.getPreference(getActivity(), "cloud_auto_save_id"));
        _edtPw.setText(Util.getPreference(getActivity(), "cloud_auto_save_pw"));
        // The flag is cleared before the next showSyncPage call, which may restore the checkbox
        // state while an old listener is still attached.
        _isSyncPage = false;

        Util.setPreference(mActivity, "cloud_last_sync", "");
        Util.setPreference(mActivity, "cloud_upload_last_sync", "");
        Util.setPreference(mActivity, "cloud_download_last_sync", "");
    }

    /**
     * Reverses showLoginPage's visibility, binds the sync-mode views, fills them from preferences,
     * and attaches the listeners. It can run more than once per view, for example after a logout
     * followed by a login.
     */
    private void showSyncPage() {
        ((TextView) _layout.findViewById(R.id.txt_msg)).setVisibility(View.GONE);
        ((LinearLayout) _layout.findViewById(R.id.layout_login_input)).setVisibility(View.GONE);
        ((LinearLayout) _layout.findViewById(R.id.layout_login_info)).setVisibility(View.VISIBLE);

        ((Button) _layout.findViewById(R.id.btn_login)).setText(R.string.LOGOUT);
        ((Button) _layout.findViewById(R.id.btn_login)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_logout, 0, 0, 0);
        ((LinearLayout) _layout.findViewById(R.id.layout_sync)).setVisibility(View.VISIBLE);
        ((Button) _layout.findViewById(R.id.btn_delete_account)).setVisibility(View.VISIBLE);
        ((Button) _layout.findViewById(R.id.btn_signup)).setVisibility(View.GONE);
        ((Button) _layout.findViewById(R.id.btn_search_pwd)).setVisibility(View.GONE);
        ((LinearLayout) _layout.findViewById(R.id.layout_sync_setting)).setVisibility(View.VISIBLE);
        ((LinearLayout) _layout.findViewById(R.id.layout_last_sync)).setVisibility(View.VISIBLE);

        _chkAuto = (CheckBox) _layout.findViewById(R.id.chk_auto_sync);
        _chkWifi = (CheckBox) _layout.findViewById(R.id.chk_wifi_sync);

        _txtLastSync = (TextView) _layout.findViewById(R.id.txt_last_sync);
        _txtLoginInfo = (TextView) _layout.findViewById(R.id.txt_login_info);

        _txtLastSync.setText(Util.getPreference(getActivity(), "cloud_last_sync"));
        _txtLoginInfo.setText(Util.getPreference(getActivity(), "cloud_auto_save_id"));

        // On the first call no listener is attached yet. On later calls the old listener fires,
        // saves the same value again, and sends no broadcast because _isSyncPage is still false.
        _chkAuto.setChecked(Util.getPreferenceBool(getActivity(), "cloud_auto_check", false));
        _chkWifi.setChecked(Util.getPreferenceBool(getActivity(), "cloud_wifi_check", false));

        _chkAuto.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved before any broadcast, so whatever receives the timer intents
                // finds the new value already stored.
                Util.setPreference(getActivity(), "cloud_auto_check", isChecked);

                // For example, unchecking while in sync mode sends CANCEL_SYNC_TIMER, and checking
                // sends RESET_SYNC_TIMER with has_sync_data set to false.
                if (_isSyncPage) { // cancel or restart the sync timer
                    if (!isChecked) {
                        Intent intent = new Intent("air.SmartLog.android.CANCEL_SYNC_TIMER");
                        mActivity.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
                        intent.putExtra("has_sync_data", false);
                        mActivity.sendBroadcast(intent);
                    }
                }
            }
        });

        _chkWifi.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setPreference(getActivity(), "cloud_wifi_check", isChecked);
            }
        });

        // The sync row becomes clickable only once the sync page has been shown.
        _layout.findViewById(R.id.layout_sync).setOnClickListener(this);
        // Set last so that the checkbox restores above run with the flag still false.
        _isSyncPage = true;
    }

    /**
     * The user counts as logged in exactly when the stored token is non-empty; clearing it to ""
     * is what logs the user out.
     */
    private boolean isLogin() {
        String token = Util.getPreference(getActivity(), "access_token");
        if (token.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the token, the last-sync time and both sync options, then broadcasts a timer cancel.
     * It touches no views, so the sync worker calls it directly and posts only the page switch.
     */
    private void initSyncSettings() {
        Util.setPreference(getActivity(), "access_token", "");
        Util.setPreference(getActivity(), "cloud_last_sync", "");
        Util.setPreference(getActivity(), "cloud_auto_check", false);
        Util.setPreference(getActivity(), "cloud_wifi_check", false);
        Intent intent = new Intent("air.SmartLog.android.CANCEL_SYNC_TIMER");
        mActivity.sendBroadcast(intent);
    }

}
