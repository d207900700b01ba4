/*
 * Shows the messages of one sender section as rows with the message text and a delete button. The
 * list given at construction backs getItem and getCount. getView recycles rows through a
 * PushListHolder kept as the row tag, and PushHeaderListAdapter places these rows under their
 * sender's header.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.PushMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class PushListAdapter extends ArrayAdapter<PushMessage> {
	
	private Context  						mContext;
	private int 							mResource;
	private ArrayList<PushMessage> 			mData; 
	private View.OnClickListener			mListener;
	
	public class PushListHolder {
		TextView 	 txt_contents;
		Button 		 btn_delete_message;
	}
	
	public PushListAdapter(Context context, int resource, ArrayList<PushMessage> data, View.OnClickListener listener) {
		super(context, resource, data);
		
		mContext 	= context;
		mResource 	= resource;
		mData		= data;
		mListener	= listener;
	}
	
	@Override
	public PushMessage getItem(int position) { 
		return mData.get(position); 
	}
	
	@Override
	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		View rowView = v;
		
		PushListHolder holder = null;
		
		if(rowView == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			rowView = inflater.inflate(mResource, parent, false);
			
			holder 						= new PushListHolder();
			holder.txt_contents 		= (TextView) rowView.findViewById(R.id.txt_contents);
			holder.btn_delete_message 	= (Button) rowView.findViewById(R.id.btn_delete_message);
			
			rowView.setTag(holder);
		} else {
			holder = (PushListHolder) rowView.getTag();
		}
		
		PushMessage data = getItem(position);
		// The text is the creation date and a space, then the glucose value if set, else the
		// message, else nothing. A message with neither value shows the date followed by a space.
		holder.txt_contents.setText(data.createdate + " " + ((data.glucose != null) ? data.glucose : (data.message != null) ? data.message : ""));
		// All delete buttons share one listener, and the message's _idx stored as the tag tells it
		// which message to remove. Both are set on every bind because a recycled row still carries
		// the previous message's tag.
		holder.btn_delete_message.setOnClickListener(mListener);
		holder.btn_delete_message.setTag(data._idx);
		
		return rowView;
	}
}
