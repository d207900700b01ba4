/*
 * Fills a two-line list from GlucoseData items: the first line shows either a glucose value
 * colored by the user's range settings (type 0) or a ketone value in the ketone chart color (any
 * other type), and the second line shows the item's _comment. Rows are reused through a holder
 * kept in the view's tag.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.UserConfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GKIValueListAdapter extends ArrayAdapter<GlucoseData> {
	/** 親Activity */
	private Context mContext;
	/** 表示するViewのリソースID*/
	private int mResource;
	/** 表示するデータ */
	private ArrayList<GlucoseData> mData;
	/** 血糖値、ケトン値の切り替えフラグ */
	private int mType;
	
	private SmartlogApp    mApp;
	private UserConfig mConfig;
	
	public GKIValueListAdapter(Context context, int resource, ArrayList<GlucoseData> objects, int type) {
		super(context, resource, objects);

		mContext = context;
		mResource = resource;
		mData = objects;
		mType = type;
		
		// Taken from the app singleton rather than from the passed context; the user's range
		// thresholds are read from mConfig on every bind.
		mApp = SmartlogApp.getInstance();
		mConfig = mApp.getUserConfig();
	}
	
	@Override
	public GlucoseData getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public int getCount()	{
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)	{

		GlucoseData value;
		GKIValueListHolder holder;
		View view;
		
		if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = li.inflate(mResource, parent, false);
			
			holder = new GKIValueListHolder();
            holder.txt_value = (TextView)view.findViewById(R.id.txt_value);
            holder.txt_time_diff = (TextView)view.findViewById(R.id.txt_time_diff);
            view.setTag(holder);
		} else {
			view = convertView;
			holder = (GKIValueListHolder)view.getTag();
		}
		
		value = getItem(position);
        if(mType == 0){
			// Range bands are lower-bound inclusive and upper-bound exclusive: with GlucoseL 70,
			// TargetL 80 and TargetH 140, a value of 75 is low, 80 is in range and 140 falls
			// through to exceed. Zero or less is drawn black.
			if(value._glucose_data <= 0){
				// The chosen color is written back into the item, so it stays on the data object
				// after binding.
				value._color = mContext.getResources().getColor(R.color.black);
			}
			else if (value._glucose_data < mConfig.getGlucoseL()){
				value._color = mContext.getResources().getColor(R.color.under_text);
			}
			else if ((mConfig.getGlucoseL() <= value._glucose_data)&&(value._glucose_data < mConfig.getTargetL())){
				value._color = mContext.getResources().getColor(R.color.low_text);
			}
			else if ((mConfig.getTargetL() <= value._glucose_data)&&(value._glucose_data < mConfig.getTargetH())){
				value._color = mContext.getResources().getColor(R.color.inbounds_text);
			}
			else
			{
				value._color = mContext.getResources().getColor(R.color.exceed_text);
			}
        	holder.txt_value.setTextColor(value._color);
        	// The number itself is formatted by the app, which applies its own unit format.
        	holder.txt_value.setText(mApp.getGlucoseStrFormat(value._glucose_data));
        }else{
        	holder.txt_value.setTextColor(getContext().getResources().getColor(R.color.chart_line_ketone));
	        //小数点第二位で四捨五入
	        holder.txt_value.setText(String.format("%.1f", value._ketone_data));
        }
        // The second line shows the item's _comment string in both display types.
        holder.txt_time_diff.setText(value._comment);

		return(view);
	}


	
	public class GKIValueListHolder	{
		TextView txt_value;
		TextView txt_time_diff;
	}
}
