/*
 * One deletable row in a contact list: it inflates contact_list_item, shows the name and telno of
 * an SmsInfo, and adds the row to itself. The delete button gets the caller's shared click
 * listener and is tagged with the telno, so one listener can tell rows apart. Only the
 * four-argument constructor builds the row; the one-argument form leaves the view empty and mItem
 * null.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.SmsInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactListView extends LinearLayout {
	private SmsInfo mItem;
	private View.OnClickListener mListener;
	private TextView mTxtName;
	private TextView mTxtTelno;
	
	public ContactListView(Context context) {
		super(context);
	}
	
	public ContactListView(Context context, LinearLayout.LayoutParams params, SmsInfo item, View.OnClickListener listener) {
		super(context);
		mItem = item;
		mListener = listener;
		init(context, params);
	}
	
	private void init(Context context, LinearLayout.LayoutParams params) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.contact_list_item, null);
        // Null params default to full width and content height.
        if(params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
		layout.setLayoutParams(params);
		
		mTxtName = (TextView) layout.findViewById(R.id.txt_name);
		mTxtTelno = (TextView) layout.findViewById(R.id.txt_telno);
		
		layout.findViewById(R.id.btn_delete).setOnClickListener(mListener);
		
		mTxtName.setText(mItem.name);
		mTxtTelno.setText(mItem.telno);
		// The telno tag lets the shared delete listener find which contact was tapped through
		// getTag.
		layout.findViewById(R.id.btn_delete).setTag(mItem.telno);
		
		this.addView(layout);	
	}
	
	/**
	 * Returns the SmsInfo given to the constructor, or null if the one-argument constructor was
	 * used.
	 */
	public SmsInfo getItem() { return mItem; }
}
