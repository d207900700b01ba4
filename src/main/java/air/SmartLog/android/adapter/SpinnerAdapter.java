/*
 * Spinner adapter over a fixed String array. It draws the closed spinner with the platform
 * simple_spinner_item layout and each drop-down entry with simple_spinner_dropdown_item. Both
 * views take their text from the items array by position, while getCount comes from the base
 * class, which holds the same array.
 */
package air.SmartLog.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {

	Context context;
	String[] items = new String[]{};

	public SpinnerAdapter(Context context, final int txtViewResourceId,        
			String[] objects) {

		super(context, txtViewResourceId, objects);
		items = objects;

		this.context = context;        

	}    
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override    
	public View getDropDownView(int position, View convertView, ViewGroup parent) {         
		if(convertView==null){        
			convertView=LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent,false);
		}
		
		// Each drop-down row is at least 500 pixels wide, and its text is 15 sp because
		// setTextSize(float) uses scaled pixels.
		convertView.setMinimumWidth(500);
		TextView txtView =(TextView)convertView.findViewById(android.R.id.text1);
		txtView.setText(items[position]);
		txtView.setTextSize(15);

		return convertView;    
	}
	    
	@Override    
	public View getView(int position, View convertView, ViewGroup parent) {        
		// A new view is inflated only when no recycled one is supplied. Otherwise the text1 of the
		// supplied view is overwritten.
		if(convertView==null){        
			convertView=LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent,false);
		}
		
		((TextView)convertView.findViewById(android.R.id.text1)).setText(items[position]);

		return convertView;    
	}
}
