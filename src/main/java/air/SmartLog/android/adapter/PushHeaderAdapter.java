/*
 * Backs the header rows of the grouped push message list, one PushMessage per header. Messages are
 * kept in the adapter's own mHeaders list: add appends only there, getItem and getCount read only
 * from it, and clear empties both it and the base ArrayAdapter storage. Each row shows the sender
 * name with its id in parentheses, and a delete button that shares one listener across all rows.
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

public class PushHeaderAdapter  extends ArrayAdapter<PushMessage> {
	private int			mResource;
	private Context		mContext;
	private ArrayList<PushMessage> mHeaders;
	private View.OnClickListener mListener;
	
	public class PushHeaderHolder {
		TextView	txt_friend;
		Button		btn_delete;
	}
	
	public PushHeaderAdapter(Context context, int resource, View.OnClickListener listener) {
		super(context, resource);
		
		mContext = context;
		mResource = resource;
		mHeaders = new ArrayList<PushMessage>();
		mListener = listener;
	}
	
	/**
	 * Appends to mHeaders only and leaves the base list untouched. That is why getItem and
	 * getCount are overridden to read mHeaders.
	 */
	@Override
	public void add(PushMessage message) {
		mHeaders.add(message);
	}
	
	@Override
	public void clear() {
		mHeaders.clear();
		super.clear();
	}
	
	@Override
	public PushMessage getItem(int position) {
		return (PushMessage)mHeaders.get(position);
	}
	
	@Override
	public int getCount() {
		return (mHeaders != null) ? mHeaders.size() : 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		PushHeaderHolder holder = null;
		
		if(view == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			view = inflater.inflate(mResource, parent, false);
			
			holder = new PushHeaderHolder();
			holder.txt_friend	= (TextView)view.findViewById(R.id.txt_friend);
			holder.btn_delete	= (Button)view.findViewById(R.id.btn_delete);
			
			view.setTag(holder);
		} else {
			holder = (PushHeaderHolder)view.getTag();
		}
		
		final PushMessage data = getItem(position);
		
		// A null name becomes empty text, so a sender with no name and id "abc" shows as "(abc)".
		String text = data.from_name != null ? data.from_name : "";
		
		text = text + "(" + data.from_id + ")";
		
		holder.txt_friend.setText(text);
		// One listener serves every row, and the sender id stored as the button tag tells it which
		// header was pressed. Both are set again on each bind because rows are recycled.
		holder.btn_delete.setOnClickListener(mListener);
		holder.btn_delete.setTag(data.from_id);
		
		return view;
	}
}
