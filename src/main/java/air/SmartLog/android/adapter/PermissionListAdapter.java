/*
 * Shows a list of PermissionData entries, one row each, with a title, body text, an icon and a
 * required or optional label. Rows come from the layout resource passed in. getView inflates a new
 * row only when no recycled view is given and keeps its child views in a PermissionListHolder on
 * the row tag. getItem and getCount read the list handed to the constructor, and getAllItems
 * returns that same list object.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.PermissionData;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionListAdapter extends ArrayAdapter<PermissionData> {
	
	private Context  				mContext;
	private int 					mResource;
	private ArrayList<PermissionData> 	mData;
	
	public class PermissionListHolder {
		TextView 	 txt_title;
		TextView 	 txt_body;
		TextView 	 txt_necessary;
		ImageView	 img_icon;
	}
	
	public PermissionListAdapter(Context context, int resource, ArrayList<PermissionData> data) {
		super(context, resource, data);
		
		mContext 	= context;
		mResource 	= resource;
		mData		= data;
	}
	
	/**
	 * Returns the very list passed to the constructor, so changes made through it show up in the
	 * adapter's rows.
	 */
	public ArrayList<PermissionData> getAllItems() { return mData; }
	
	@Override
	public PermissionData getItem(int position) { 
	    return mData.get(position); 
	}
	
	@Override
	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
        View rowView = v;
		
		PermissionListHolder holder = null;
		
		if(rowView == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			rowView = inflater.inflate(mResource, parent, false);
			
			holder 					= new PermissionListHolder();
			
			holder.txt_title 		= (TextView) 	rowView.findViewById(R.id.txt_title);
			holder.txt_body 		= (TextView) 	rowView.findViewById(R.id.txt_body);
			holder.img_icon			= (ImageView)	rowView.findViewById(R.id.img_icon);
			holder.txt_necessary 	= (TextView)	rowView.findViewById(R.id.txt_necessary);
			
			rowView.setTag(holder);
		} else {
			holder = (PermissionListHolder) rowView.getTag();
		}
		
		final PermissionData permissionData = getItem(position);
		
		holder.txt_title.setText(permissionData._title);
		holder.txt_body.setText(permissionData._body);
		// _image is used as a drawable resource id. The cast to BitmapDrawable needs that resource
		// to be a bitmap, and the bitmap inside it is what fills the icon.
		holder.img_icon.setImageBitmap(((BitmapDrawable)mContext.getResources().getDrawable(permissionData._image)).getBitmap());
		
		// Only the value 1 marks the permission as required. Any other value, including 0, shows
		// the optional label.
		if(permissionData._isNecessary == 1) 
			holder.txt_necessary.setText(R.string.agreement_required);
		else
			holder.txt_necessary.setText(R.string.agreement_optional);
		
		return rowView;
	}
}
