/*
 * Shows one row per registered serial number with a delete button. Every button shares the one
 * listener given to the constructor, and each button's tag holds its row's serial, so the listener
 * reads the tag to know which meter to delete.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 登録済み測定器（シリアル番号）一覧。削除ボタンのタグはシリアル番号。
 */
public class MeterListAdapter extends ArrayAdapter<String> {

	private Context mContext;
	private int mResource;
	private View.OnClickListener mListener;

	public MeterListAdapter(Context context, int resource, ArrayList<String> serials, View.OnClickListener listener) {
		super(context, resource, serials);
		mContext = context;
		mResource = resource;
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
			// The listener is attached only when a row is inflated; the tag is set on every bind
			// below, so a recycled button always carries its current serial.
			view.findViewById(R.id.btn_delete).setOnClickListener(mListener);
		}

		String serial = getItem(position);
		((TextView) view.findViewById(R.id.txt_serial)).setText(serial);
		view.findViewById(R.id.btn_delete).setTag(serial);

		return view;
	}
}
