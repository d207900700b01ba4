/*
 * Lists downloaded blood pressure readings, held as GlucoseDataEx objects, in reverse of their
 * order in the backing list. Each row shows the date, the systolic and diastolic values, and a
 * toggle button whose state is written back into the reading's _flag_cs and _modified fields.
 * getView recycles rows through a DownloadListHolder kept on the row tag and rebinds the button
 * listener on every call. The changed readings stay in the same list that getAllItems returns, so
 * callers read the toggles from there.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PressureDownloadListAdapter extends ArrayAdapter<GlucoseDataEx> {
	
	private Context  						mContext;
	private int 							mResource;
	private ArrayList<GlucoseDataEx> 				mData;//, 다운받은 전체 내용이 들어있다.
	
	/**
	 * Size of the list, taken once in the constructor. getItem and getView use it to reverse
	 * positions.
	 */
	private int                             iLength;
	
	private SmartlogApp 				mApp;
	
	public class DownloadListHolder {
		TextView 		txt_date;
		TextView 		txt_systolic;
		TextView 		txt_diastolic;
		Button 			btn_my_data;
		LinearLayout	layout_main;
	}
	
	public PressureDownloadListAdapter(Context context, int resource, ArrayList<GlucoseDataEx> data) {
		super(context, resource, data);
		
		mContext 	= context;
		mResource 	= resource;
		mData		= data;
		
		iLength = (mData != null) ? mData.size() :0;
		
		mApp = (SmartlogApp)context.getApplicationContext();
	}
	
	@Override
	public GlucoseDataEx getItem(int position) { 
		// Maps positions in reverse order. With 5 readings, position 0 reads index 4 and position
		// 4 reads index 0.
		return (GlucoseDataEx)mData.get(iLength - position-1); 		
	}
	
	@Override
	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}
	
	public ArrayList<GlucoseDataEx> getAllItems() { return mData; }
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		View rowView = v;
		
		DownloadListHolder holder = null;
		
		if(rowView == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			
			rowView = inflater.inflate(mResource, parent, false);
			
			holder 					= new DownloadListHolder();
			
			holder.txt_date 		= (TextView) 			rowView.findViewById(R.id.txt_date);
			holder.txt_systolic		= (TextView) 		    rowView.findViewById(R.id.txt_systolic);
			holder.txt_diastolic	= (TextView)		    rowView.findViewById(R.id.txt_diastolic);
			holder.btn_my_data		= (Button)				rowView.findViewById(R.id.btn_my_data);
			holder.layout_main		= (LinearLayout)		rowView.findViewById(R.id.layout_main);
			
			rowView.setTag(holder);
		} else {
			holder = (DownloadListHolder) rowView.getTag();
		}
		
		try {
			final GlucoseDataEx item = (GlucoseDataEx)mData.get(iLength - position-1);

				// The button shows as selected for every flag value except 2.
				holder.btn_my_data.setSelected(item._flag_cs != 2);
				
				// A reading with flag 1 gets no click handler, so its button cannot be toggled.
				// The listener is still set to null here because a recycled row may carry a
				// handler from an earlier reading.
				if(item._flag_cs != 1) {
					holder.btn_my_data.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each click flips the selection and stores it: deselecting writes 2,
							// selecting writes 0. Either way the reading is marked modified.
							item._modified = true;

							if(v.isSelected()) {
								v.setSelected(false);
								item._flag_cs = 2;
							} else {
								v.setSelected(true);
								item._flag_cs = 0;
							}
						}
					});
				} else {
					holder.btn_my_data.setOnClickListener(null);
				}
			

			// The date is shown as month.day hour:minute, and both pressure values pass through
			// the application's getBpStr.
			holder.txt_date.setText(Util.getDate(item._createdate, "MM.dd HH:mm"));
			holder.txt_systolic.setText(mApp.getBpStr(item._bp_hi));
			holder.txt_diastolic.setText(mApp.getBpStr(item._bp_low));
		} catch(Exception e) {
			
		}
		
		return rowView;
		
	}
}
