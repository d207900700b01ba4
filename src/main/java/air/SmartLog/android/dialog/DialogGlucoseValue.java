/*
 * Shows one read-only reading in a dialog. A factory puts the name, date, value and a data-type
 * code into the fragment arguments, onCreate copies them into fields, and onCreateDialog fills the
 * layout from those fields. The type code picks the heading and the unit, with the glucose and
 * weight units taken from the app's UserConfig. The dialog is cancelable, so back or an outside
 * touch closes it as well as the close button.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.UserConfig;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogGlucoseValue extends BaseDialog {
    private String mName;

    private TextView mTxtName;

    private String mDate;
    private String mValue;

    private String mDataType;

    public DialogGlucoseValue() {
    }


    /**
     * Variant without a name: the "name" key is never set, so mName stays null and the name view
     * is hidden.
     */
    public static DialogGlucoseValue newInstance(String time, String value, String dataType) {
        DialogGlucoseValue dialogGlucoseValue = new DialogGlucoseValue();

        Bundle args = new Bundle();
        args.putString("date", time);
        args.putString("value", value);
        args.putString("dataType", dataType);

        dialogGlucoseValue.setArguments(args);

        return dialogGlucoseValue;
    }


    /**
     * The keys written here must match the ones read in onCreate; values go through the arguments
     * bundle because Android keeps fragment arguments when it re-creates the fragment, while plain
     * fields would be lost.
     */
    public static DialogGlucoseValue newInstance(String name, String time, String value, String dataType) {
        DialogGlucoseValue dialogGlucoseValue = new DialogGlucoseValue();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("date", time);
        args.putString("value", value);
        args.putString("dataType", dataType);

        dialogGlucoseValue.setArguments(args);

        return dialogGlucoseValue;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields must be filled before onCreateDialog, which reads them; with no arguments they
        // all stay null.
        if (getArguments() != null) {
            mName = getArguments().getString("name");
            mDate = getArguments().getString("date");
            mValue = getArguments().getString("value");
            mDataType = getArguments().getString("dataType");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.dialog_glucose_value);
        dialog.setCancelable(true);

        // name
        mTxtName = (TextView) dialog.findViewById(R.id.txt_name);
        // A null or empty name hides the view with GONE, so it takes no space in the layout.
        if (mName != null && mName.length() > 0) {
            mTxtName.setVisibility(View.VISIBLE);
            mTxtName.setText(mName);
        } else {
            mTxtName.setVisibility(View.GONE);
        }

        UserConfig UserConfig = ((SmartlogApp) getActivity().getApplication()).getUserConfig();

        // Each known code sets both the heading and the unit; an unknown code leaves both views as
        // the layout defines them, and GKI gets an empty unit.
        if (mDataType.equals("G")) {
            ((TextView) dialog.findViewById(R.id.txt_type)).setText(getString(R.string.GLUCOSE_VALUE));
            ((TextView) dialog.findViewById(R.id.txt_unit)).setText(UserConfig._s_glucose_unit);
        } else if (mDataType.equals("K")) {
            ((TextView) dialog.findViewById(R.id.txt_type)).setText(getString(R.string.ketone));
            ((TextView) dialog.findViewById(R.id.txt_unit)).setText("mmol/L");
        } else if (mDataType.equals("GK")) {
            ((TextView) dialog.findViewById(R.id.txt_type)).setText("GKI");
            ((TextView) dialog.findViewById(R.id.txt_unit)).setText("");
        } else if (mDataType.equals("W")) {
            ((TextView) dialog.findViewById(R.id.txt_type)).setText(getString(R.string.weight));
            ((TextView) dialog.findViewById(R.id.txt_unit)).setText(UserConfig._s_weight_unit);
        }

        ((TextView) dialog.findViewById(R.id.txt_date)).setText((mDate != null) ? mDate : "");
        ((TextView) dialog.findViewById(R.id.txt_value)).setText((mValue != null) ? mValue : "");

        Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog() returns the Dialog built in onCreateDialog, so this closes the same
                // window the button sits in.
                getDialog().dismiss();
            }
        });

        return dialog;
    }

    public void doUIProcess(int what, String msg) {
    }
}
