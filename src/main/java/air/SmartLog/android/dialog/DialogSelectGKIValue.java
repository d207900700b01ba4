/*
 * A non-cancelable dialog lists readings and hands one number back to the listener it inherits
 * from BaseDialog. newInstance puts the type in the arguments but keeps the list only in a field.
 * onCreate reads the type back from the arguments, and onCreateDialog builds the title, the list
 * and the two buttons. An item click or a button click then goes through finish, which reports the
 * value and dismisses the dialog.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.GKIValueListAdapter;
import air.SmartLog.android.datatypes.GlucoseData;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// Lists the glucose (type 0) or ketone (type 1) values measured near the reading's time.
// The listener gets a Double: the chosen value, -1 for none, -2 when closed.
public class DialogSelectGKIValue extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * 0 selects glucose; any other value is treated as ketone, both for the title and for the
	 * field read in onItemClick.
	 */
	private int mType;
	private ArrayList<GlucoseData> mList;

	public static DialogSelectGKIValue newInstance(int type, ArrayList<GlucoseData> list) {
		DialogSelectGKIValue dialog = new DialogSelectGKIValue();
		Bundle arg = new Bundle();
		arg.putInt("type", type);
		dialog.setArguments(arg);
		// The adapter and onItemClick both index this same list, so a list position maps straight
		// to its GlucoseData.
		dialog.mList = list;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null) mType = getArguments().getInt("type");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_select_gki_value);
		// Back and outside touches can't close the dialog, so the only ways out are a list item
		// and the two registered buttons, and each of them goes through finish.
		dialog.setCancelable(false);

		((TextView) dialog.findViewById(R.id.txt_title)).setText(mType == 0 ? R.string.GLUCOSE_VALUE : R.string.ketone);
		dialog.findViewById(R.id.img_close).setOnClickListener(this);
		dialog.findViewById(R.id.layout_select_none).setOnClickListener(this);
		ListView list = (ListView) dialog.findViewById(R.id.listview_gki_value);
		list.setAdapter(new GKIValueListAdapter(getActivity(), R.layout.gki_value_list_item, mList, mType));
		list.setOnItemClickListener(this);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GlucoseData item = mList.get(position);
		finish(mType == 0 ? item._glucose_data : item._ketone_data);
	}

	@Override
	public void onClick(View v) {
		// Only img_close and layout_select_none are registered here, so any click other than
		// "none" reports -2.
		finish(v.getId() == R.id.layout_select_none ? -1.0 : -2.0);
	}

	private void finish(double value) {
		// With no listener set, the dialog still dismisses, and the value is dropped.
		if(mListener!=null) {
			mListener.onDialogFinish(this, Double.valueOf(value));
		}
		this.dismiss();
	}
}
