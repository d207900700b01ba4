/*
 * Full-screen, non-cancelable dialog that lists downloaded readings for review and saves them on
 * OK. One instance and the reading list live in static fields, so setDataList must run before the
 * dialog is built for the list to show. OK stores the adapter's items, broadcasts a sync reset and
 * closes. It then checks whether the meter's serial has a stored product ID: if not, it asks
 * whether to pick a device; if the ID matches the app's product, it opens the accessory screen and
 * broadcasts a registration message.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.adapter.PressureDownloadListAdapter;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UserConfig;
import air.SmartLog.android.more.AccessoryFragment;
import air.SmartLog.android.more.AccessoryListFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PressureDownloadResultDialog extends BaseDialog implements View.OnClickListener {

    /**
     * contents[0] is the no-result message and contents[1] the list block; exactly one of them is
     * visible.
     */
    private View contents[] = new View[2];
    private SmartlogApp mApp;
    private DBProc mDb;
    private UserConfig mConfig;
    private String _serial;
    /**
     * Static, so newInstance returns this same object on every call after the first. The yes/no
     * prompt later uses its fragment manager.
     */
    private static PressureDownloadResultDialog mDialog;
    /**
     * Static and replaced by setDataList. Both onCreateDialog and onClick test it to choose
     * between the list path and the empty path.
     */
    private static ArrayList<GlucoseDataEx> mGlucoseExList;
    private PressureDownloadListAdapter mListAdapter;
    private ListView mListResult;
    private Button _btnOK;

    public static PressureDownloadResultDialog newInstance() {
        if( mDialog == null ) {
            mDialog = new PressureDownloadResultDialog();
            Bundle args = new Bundle();
            int downloadResult = 0;
            args.putInt("downloadResult", downloadResult);
            mDialog.setArguments(args);
        }
        return mDialog;
    }

    public void setDataList(ArrayList<GlucoseDataEx> glucoseExList) {
        mGlucoseExList = glucoseExList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        mApp = (SmartlogApp)activity.getApplication();
        mDb = mApp.getDatabase();
        mConfig = mApp.getUserConfig();
        _serial = mApp.getSerial();
        // Keeps the host activity's screen on once this dialog is created.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if( savedInstanceState != null ) {
            mResource = savedInstanceState.getInt("downloadResult");
        }
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_pressure_result);
        dialog.setCancelable(false);

        contents[0] = (View)dialog.findViewById(R.id.txt_no_download_result);
        contents[1] = (View)dialog.findViewById(R.id.download_result_list);
        _btnOK = (Button)dialog.findViewById(R.id.btn_ok );
        _btnOK.setOnClickListener(this);

        TextView txtMeasuredValue = (TextView)dialog.findViewById(R.id.txt_measured_value);
        txtMeasuredValue.setText(getString(R.string.measured_value, mConfig._s_blood_pressure_unit));

        mListResult = (ListView)contents[1].findViewById(R.id.list_result);

        // With readings, the list is filled and OK reads SAVE; otherwise the empty message shows
        // and OK reads CONFIRM.
        if( mGlucoseExList != null && mGlucoseExList.size() > 0 ) {
            setList(mGlucoseExList);
            contents[0].setVisibility(View.GONE);
            contents[1].setVisibility(View.VISIBLE);
            _btnOK.setText(getString(R.string.SAVE));
        }
        else {
            contents[0].setVisibility(View.VISIBLE);
            contents[1].setVisibility(View.GONE);
            _btnOK.setText(getString(R.string.CONFIRM));
        }

        return dialog;
    }

    public void setList(ArrayList<GlucoseDataEx> glucoseExList ) {
        // A null or empty list leaves mListAdapter unset. onClick uses it only under the same
        // non-empty test.
        if( glucoseExList != null && glucoseExList.size() > 0 ) {
            mListAdapter = new PressureDownloadListAdapter(
                    getActivity(),
                    R.layout.pressure_download_list_item,
                    glucoseExList);
            mListResult.setAdapter(mListAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.btn_ok ) {
            if( mGlucoseExList != null && mGlucoseExList.size() > 0 ) {
                // The adapter's current items are stored, then a broadcast flags that synced data
                // exists.
                mDb.updateDownload(mListAdapter.getAllItems());

                Intent intent = new Intent("air.SmartLog.android.RESET_SYNC_TIMER");
                intent.putExtra("has_sync_data", true);
                getActivity().sendBroadcast(intent);
            }

            if( mListener != null ) {
                // The listener gets the string "cancel" even after a save.
                mListener.onDialogFinish(mInstance, "cancel");
            } else {
                dismiss();
            }

            // Device handling runs after the dialog is closed. A serial with no stored product ID
            // leads to a yes/no prompt.
            String productID = mDb.getDeviceProductID(_serial);
            if( productID == null ) {
                DialogYesNo dialog = DialogYesNo.newInstance(R.string.ask_device_select);
                dialog.setOnFinishListener(new OnDialogFinishListener() {
                    @Override
                    public void onDialogFinish(BaseDialog dialog, Object item) {
                        String value = (String)item;
                        // Only the answer "true" opens the accessory list for the current product
                        // type and serial.
                        if( "true".equals(value) )
                            mApp.getMainActivity().switchAccessoryList(AccessoryListFragment.newInstance(mApp.getProductType(), _serial));
                    }
                });
                dialog.show(mDialog.getFragmentManager(), "dialog");
            }
            else {
                // If the app has no product ID, or it differs from the stored one, nothing more
                // happens.
                if( mApp.getProductID() == null || !mApp.getProductID().equals(productID) )
                    return;

                mApp.getMainActivity().switchAccessoryList(new AccessoryFragment());

                // Product type "gl" picks the glucose meter label and any other type the pressure
                // meter label. A null product name becomes an empty string in the message.
                String productName = mApp.getProductType().equals("gl")
                        ? getString(R.string.blood_glucose_meter) : getString(R.string.blood_pressure_meter);
                String cal = mApp.getProductName() != null ? mApp.getProductName() : "";
                Intent intent = new Intent("air.SmartLog.android.INTENT_DEVICE_REGISTERED");
                intent.putExtra("air.SmartLog.android.ble.BLE_EXTRA_DATA",
                        getString(R.string.complete_device_registration, productName, cal));
                mApp.sendBroadcast(intent);
            }
        }
    }
}
