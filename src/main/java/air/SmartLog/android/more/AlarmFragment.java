/*
 * Shows the stored alarms as a list, with a "no data" text in their place when there are none. It
 * inflates the layout, wires the back and new buttons and the row clicks, then loads every alarm
 * row from the content provider into AlarmData objects and hands them to a fresh AlarmListAdapter.
 * The same load runs again on Refresh. Rows and the new button both open AlarmEditFragment: with
 * the row's index, or with no index for the new button.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.AlarmListAdapter;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.provider.SmartlogMetaData;
import air.SmartLog.android.util.Util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmFragment extends BaseContainerFragment implements View.OnClickListener {


    private ContentResolver mCr = null;
	
	private ListView	mListAlarm;
	private TextView	mTxtNodata;

	private AlarmListAdapter adapter = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.fragment_more_alarmlist, container, false);

        // Returning true consumes every touch that reaches the root layout, so none is passed on
        // to the parent.
        linear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The resolver must be set before queryAlarm runs, and initView must run first too,
        // because queryAlarm writes to the list and the empty-state text.
        mCr	=  mActivity.getContentResolver();
        initView(linear);

        queryAlarm();
		
		return linear;
	}

	
	@Override
	protected void Refresh() {
		super.Refresh();
		
		// Reloads the list, so edits made in AlarmEditFragment show up once this fragment is
		// refreshed.
		queryAlarm();
	}

	
	private void initView(LinearLayout linear) {
		linear.findViewById(R.id.btn_back).setOnClickListener(this);
		linear.findViewById(R.id.btn_new).setOnClickListener(this);
		
		mTxtNodata	= (TextView) linear.findViewById(R.id.txt_nodata);
		mListAlarm	= (ListView) linear.findViewById(R.id.list_alarm);
		mListAlarm.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The item is the AlarmData the adapter holds at this position; it is
					// null-checked before its index is used.
					AlarmData data	= (AlarmData) adapterView.getItemAtPosition(position);
					if (data != null) {
						switchFragment(AlarmEditFragment.newInstance(data._idx));
					}
				}
		});
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			backFragment();
			break;
		case R.id.btn_new:
			switchFragment(new AlarmEditFragment());
			break;
		}
	}


    private void queryAlarm() {
        Cursor cursor = null;
        ArrayList<AlarmData> list = null;

        try {
            // No selection is given, so every alarm row is returned, sorted by name and then by
            // creation time.
            cursor = mCr.query(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, SmartlogMetaData.PROJECTION, null,null, "name, createtime ASC");
            if (cursor != null) {
                list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    AlarmData info = new AlarmData();
                    info._idx			= cursor.getInt(cursor.getColumnIndex("idx"));
                    info.createtime		= cursor.getInt(cursor.getColumnIndex("createtime"));

                    info.hour	= cursor.getInt(cursor.getColumnIndex("hour"));
                    info.minute	= cursor.getInt(cursor.getColumnIndex("minute"));

                    info.event		= cursor.getInt(cursor.getColumnIndex("event"));
                    info.event_name	= cursor.getString(cursor.getColumnIndex("event_name"));
                    info.name		= cursor.getString(cursor.getColumnIndex("name"));
                    info.sound		= cursor.getString(cursor.getColumnIndex("sound"));
                    info.sound_name	= cursor.getString(cursor.getColumnIndex("sound_name"));
                    // Flag columns hold "Y" for true; any other value, null included, reads as
                    // false.
                    info.vibrate	= "Y".equals(cursor.getString(cursor.getColumnIndex("vibrate")));
                    info.snooze		= cursor.getInt(cursor.getColumnIndex("snooze"));
                    info.weekly		= "Y".equals(cursor.getString(cursor.getColumnIndex("weekly")));
                    // Columns dayofweek1 to dayofweek7 fill array slots 0 to 6 in order.
                    info.dayofweek[0]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek1")));
                    info.dayofweek[1]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek2")));
                    info.dayofweek[2]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek3")));
                    info.dayofweek[3]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek4")));
                    info.dayofweek[4]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek5")));
                    info.dayofweek[5]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek6")));
                    info.dayofweek[6]	= "Y".equals(cursor.getString(cursor.getColumnIndex("dayofweek7")));
                    info.alive	= "Y".equals(cursor.getString(cursor.getColumnIndex("alive")));
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if(cursor!= null)
                cursor.close();
        }

        // The old adapter is emptied before a new adapter replaces it; it is not reused.
        if(adapter != null) {
            adapter.clear();
        }

        adapter	= new AlarmListAdapter(mActivity, R.layout.alarm_list_item, list);
        mListAlarm.setAdapter(adapter);
        if (adapter != null) {
            // With one or more alarms the list shows and the no-data text hides; with zero, the
            // reverse.
            if (adapter.getCount() > 0) {
                mListAlarm.setVisibility(View.VISIBLE);
                mTxtNodata.setVisibility(View.GONE);
            } else {
                mListAlarm.setVisibility(View.GONE);
                mTxtNodata.setVisibility(View.VISIBLE);
            }
        }
    }


}
