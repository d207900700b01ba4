/*
 * Binds a list of alarms to list rows, showing each alarm's title, formatted time, seven weekday
 * markers and an on/off icon. getView reuses recycled rows through a holder kept in the view tag,
 * then sets every field, including selected state and text colour from isAlive, so a row reused
 * from another alarm is fully overwritten.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.util.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmListAdapter extends ArrayAdapter<AlarmData> {

	private ArrayList<AlarmData> mData;
	private Context mContext;
	private int mResource;

	public AlarmListAdapter(Context context, int resource,ArrayList<AlarmData> objects ){
		super( context, resource, objects );
		mContext = context;
		mResource = resource;
		mData = objects;
	}

	@Override
	public AlarmData getItem( int position ){
		// Reads from the list given to the constructor; a position outside 0 to getCount minus one
		// throws.
		return mData.get( position );
	}

	@Override
	public int getCount() {		return mData != null ? mData.size() : 0;	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View view = convertView;
		AlarmListHolder holder = null;

		// Only a new row looks up its child views; a recycled row gets them back from the tag set
		// here.
		if( view == null ){
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			view = vi.inflate( mResource, parent, false );
			holder = new AlarmListHolder();
			holder.txt_title = (TextView)view.findViewById(R.id.txt_title);
			holder.txt_time = (TextView)view.findViewById(R.id.txt_time);
			holder.days[0] = (TextView)view.findViewById(R.id.day01);
			holder.days[1] = (TextView)view.findViewById(R.id.day02);
			holder.days[2] = (TextView)view.findViewById(R.id.day03);
			holder.days[3] = (TextView)view.findViewById(R.id.day04);
			holder.days[4] = (TextView)view.findViewById(R.id.day05);
			holder.days[5] = (TextView)view.findViewById(R.id.day06);
			holder.days[6] = (TextView)view.findViewById(R.id.day07);
			holder.img_alarm_on_off = (ImageView)view.findViewById(R.id.img_alarm_on_off);
			view.setTag( holder );
		} else {
			holder = (AlarmListHolder)view.getTag();
		}

		AlarmData alarm = getItem( position );
		// Falls back to event_name when the alarm has no name of its own.
		holder.txt_title.setText( alarm.name.length() > 0 ? alarm.name : alarm.event_name );
		holder.txt_time.setText( Util.getTime(mContext, Util.getTimeMillis(alarm.hour, alarm.minute)));

		// dayofweek index i drives marker day01 plus i; one-off alarms clear all seven so a
		// recycled row shows no leftover days.
		if( alarm.weekly ){
			for( int i = 0; i < 7; i++ )holder.days[i].setSelected(alarm.dayofweek[i]);
		} else {
			for( int i = 0; i < 7; i++ )holder.days[i].setSelected(false);
		}

		// Both branches set the icon and both colours, since a recycled row keeps the previous
		// alarm's look.
		if( isAlive( alarm ) ) {
			holder.img_alarm_on_off.setSelected( true );
			holder.txt_title.setTextColor(mContext.getResources().getColor(R.color.midnight_two));
			holder.txt_time.setTextColor(mContext.getResources().getColor(R.color.midnight_two));
		} else {
			holder.img_alarm_on_off.setSelected( false );
			holder.txt_title.setTextColor(mContext.getResources().getColor(R.color.pinkish_grey_four));
			holder.txt_time.setTextColor(mContext.getResources().getColor(R.color.pinkish_grey_four));
		}

		return view;
	}
	
	public class AlarmListHolder {
		TextView txt_title;
		TextView txt_time;
		/**
		 * Seven slots, one per weekday marker in the row layout.
		 */
		TextView[] days = new TextView[7];
		ImageView img_alarm_on_off;
	}
	
	// weekly alarms count as active even when not switched on
	private boolean isAlive( AlarmData chk ){
		if( chk.alive || chk.weekly )return true;
		return false;
	}
}
