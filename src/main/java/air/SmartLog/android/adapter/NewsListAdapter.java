/*
 * Binds news entries, each a Hashtable read by its "html" key, to list rows inflated from the
 * layout resource given at construction. getView inflates a row only when the list supplies no
 * recycled view. It caches the row's text views in a NewsListHolder stored as the row tag, then
 * fills the contents view from the entry at that position.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class NewsListAdapter extends ArrayAdapter<Hashtable<String, String>> {
	
	private Context  mContext;
	private int mResource;
	private ArrayList<Hashtable<String, String>> mData;
	
	class NewsListHolder {
		TextView 	 txt_contents;
		TextView 	 txt_date;
	}
	
	public NewsListAdapter(Context context, int resource, ArrayList<Hashtable<String, String>> data) {
		super(context, resource, data);

		mContext 	= context;
		mResource 	= resource;
		mData		= data;
	}
	
	@Override
	public Hashtable<String, String> getItem(int position) { 
		return mData.get(position); 
	}
	
	@Override
	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
        
		View rowView = v;
		
		NewsListHolder holder = null;
		
		// A null view means there is no recycled row to reuse. Otherwise the tag set below returns
		// the cached views, so findViewById is not repeated on every bind.
		if(rowView == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			rowView = inflater.inflate(mResource, parent, false);
			
			holder 					= new NewsListHolder();
			
			holder.txt_contents = (TextView) rowView.findViewById(R.id.txt_contents);
			holder.txt_date = (TextView) rowView.findViewById(R.id.txt_date);

			rowView.setTag(holder);
		} else {
			holder = (NewsListHolder) rowView.getTag();
		}
		
		final Hashtable<String, String> data = getItem(position);

		if(data.get("html").startsWith("http://")) {
			String str = "<a href=\"" + data.get("html") + "\">" + data.get("html") + "</a>";

			holder.txt_contents.setText(Html.fromHtml(str));
		} else {
			holder.txt_contents.setText(data.get("html"));
		}
				
		return rowView;
	}
}
