/*
 * Edits one alarm record: given a positive index it loads that row from the alarm content
 * provider, shows its fields in the form, and on save writes them back and schedules an
 * AlarmManager broadcast to AlarmReceiver. Most form state lives in view tags rather than fields:
 * the time text holds epoch seconds, the event text a list position, the sound text a ringtone URI
 * and the snooze text minutes. onCreate loads the row, onCreateView builds the adapters, initView
 * fills defaults and setData then overwrites them, and saveAlarm reads the tags back into an
 * AlarmData. Deleting cancels the pending broadcast before removing the row.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.AlarmData;
import air.SmartLog.android.dialog.DialogTimePicker;
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.provider.SmartlogMetaData;
import air.SmartLog.android.receiver.AlarmReceiver;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class AlarmEditFragment extends BaseContainerFragment 
		implements View.OnClickListener{
	
	/**
	 * Choices for the event dialog; setData also maps a stored event position to its label through
	 * it, so it must exist before setData runs.
	 */
	private ArrayAdapter event_adapter;
	/**
	 * Choices for the snooze dialog; each position is turned into a minute count when picked.
	 */
	private ArrayAdapter time_adapter;
	
	private ContentResolver mCr;
	private TextView mTxtTime;
	private TextView[] mTxtDays = new TextView[7]; 
	private CheckBox mChkVibrate;
	private LinearLayout mBtnEvent;
	private TextView mTxtEvent;
	private LinearLayout mBtnSound;
	private TextView mTxtSound;
	
	private LinearLayout mBtnRetry;
	private TextView mTxtSnooze;
	
	private EditText mEdtName;
	
	
	/**
	 * Row loaded in onCreate when editing, or null for a new alarm until saveAlarm creates one.
	 */
	private AlarmData data;
	
	/**
	 * Row id from the arguments; a value above 0 selects edit mode (update, delete button shown),
	 * while 0 or no argument means a new alarm is inserted.
	 */
	private int mIdx;

	/**
	 * Packs the row id into the arguments bundle, so onCreate can read it back after the fragment
	 * is recreated.
	 */
	public static final AlarmEditFragment newInstance(int idx){
		AlarmEditFragment fragment = new AlarmEditFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("idx", idx);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCr = mActivity.getContentResolver();
		if (getArguments() != null){
			mIdx = getArguments().getInt("idx");
			// Only a positive id is looked up; if no row matches, queryAlarm returns null and the
			// form keeps the defaults that initView sets.
			if (mIdx>0){
                data = queryAlarm(mIdx);
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.fragment_more_alarmedit, container, false);
		// Returning true consumes every touch that reaches the root layout, so taps on empty space
		// go no further.
		mainView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		event_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_events, android.R.layout.simple_spinner_dropdown_item);
		time_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_alarm, android.R.layout.simple_spinner_dropdown_item);
		
		// The order matters: initView fills default values, and setData overwrites them only when
		// a stored row was loaded.
		initView(mainView);
		
		if (data != null){
			setData();
		}

		return mainView;
	}

	private void initView(LinearLayout mainView){
		//btn
		mainView.findViewById(R.id.btn_save).setOnClickListener(this);
		mainView.findViewById(R.id.btn_back).setOnClickListener(this);
		mainView.findViewById(R.id.btn_delete).setOnClickListener(this);
		
		
		// In edit mode the back button's label reads as update and deletion is offered; for a new
		// alarm the delete button is removed from the layout.
		if (mIdx > 0){
			mainView.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
			((Button)mainView.findViewById(R.id.btn_back)).setText(getString(R.string.ALARM_UPDATE));
		} else {
			mainView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			((Button)mainView.findViewById(R.id.btn_back)).setText(getString(R.string.ALARM_NEW));
		}
		
		
		//time
		mTxtTime = (TextView) mainView.findViewById(R.id.txt_time);
		mTxtTime.setOnClickListener(this);
		mTxtTime.setText(Util.getTodayTime(mActivity));
		// The tag holds epoch seconds, not milliseconds; saveAlarm multiplies by 1000 and the time
		// picker receives the value unchanged.
		mTxtTime.setTag(System.currentTimeMillis()/1000);

		//day
		mTxtDays[0] = (TextView) mainView.findViewById(R.id.btn_day0);
		mTxtDays[1] = (TextView) mainView.findViewById(R.id.btn_day1);
		mTxtDays[2] = (TextView) mainView.findViewById(R.id.btn_day2);
		mTxtDays[3] = (TextView) mainView.findViewById(R.id.btn_day3);
		mTxtDays[4] = (TextView) mainView.findViewById(R.id.btn_day4);
		mTxtDays[5] = (TextView) mainView.findViewById(R.id.btn_day5);
		mTxtDays[6] = (TextView) mainView.findViewById(R.id.btn_day6);
		for (int i = 0; i < 7; i++) {
			mTxtDays[i].setSelected(false);
			mTxtDays[i].setOnClickListener(this);
		}
		
		//vibrate
		mChkVibrate = (CheckBox)mainView.findViewById(R.id.chk_vibrate);
		
		//event
		mBtnEvent = (LinearLayout) mainView.findViewById(R.id.btn_event);
		mTxtEvent = (TextView) mainView.findViewById(R.id.txt_event);
		// The tag is the event's position in the event list; it is passed as the preselected item
		// when the event dialog opens.
		mTxtEvent.setTag(1);
		mTxtEvent.setText(R.string.USER_BEFORE_BREAKFAST);
		
		//tone
		mBtnSound = (LinearLayout) mainView.findViewById(R.id.btn_sound);
		mTxtSound = (TextView) mainView.findViewById(R.id.txt_sound);

		Ringtone ringTone = RingtoneManager.getRingtone(mActivity, Settings.System.DEFAULT_RINGTONE_URI);
		// With no default ringtone the sound text and its tag stay empty, so saveAlarm stores a
		// null sound.
		if (ringTone != null){
			mTxtSound.setText(ringTone.getTitle(mActivity));
			mTxtSound.setTag(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		//snooze
		mBtnRetry = (LinearLayout) mainView.findViewById(R.id.btn_retrytime);
		mTxtSnooze = (TextView) mainView.findViewById(R.id.txt_snooze);
		
		//click
		mBtnEvent.setOnClickListener(this);
		mBtnSound.setOnClickListener(this);
		mBtnRetry.setOnClickListener(this);
		
		//name
		mEdtName = (EditText) mainView.findViewById(R.id.edt_name);
	}
	
	private void setData(){
		// Today's date is combined with the stored hour and minute, and the seconds keep the
		// current clock value; only hour and minute are read back on save.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, data.hour);
		c.set(Calendar.MINUTE, data.minute);
		mTxtTime.setTag(c.getTimeInMillis()/1000);
		mTxtTime.setText(Util.getTime(mActivity, c.getTimeInMillis()/1000));
		
		// Days are restored only for weekly alarms, so the day that saveAlarm checks on its own
		// for a one-time alarm is never shown as selected.
		if (data.weekly){
			for (int i = 0; i < 7; i++) {
				mTxtDays[i].setSelected(data.dayofweek[i]);
			}
		}
		
		mChkVibrate.setChecked(data.vibrate);
		
		mTxtEvent.setTag(data.event);
		// The stored position is used directly as the adapter index to find the event label.
		if (event_adapter!=null && event_adapter.getCount() >= data.event){
			mTxtEvent.setText(event_adapter.getItem(data.event).toString());
		}
		
		// The tag is a String here but a Uri after picking or by default; both are read back
		// through toString, so either type works.
		mTxtSound.setTag(data.sound);
		if (data.sound_name != null){
			mTxtSound.setText(data.sound_name);
		}
		
		mTxtSnooze.setTag(data.snooze);
		// A snooze of 0 leaves the label as the layout shows it; otherwise it reads as the minute
		// count plus the unit text, e.g. 10 and the minute suffix.
		if (data.snooze>0){
			mTxtSnooze.setText(data.snooze+mActivity.getResources().getString(R.string.ALARM_MINIUTE));
		}
		
		//name
		mEdtName.setText(data.name);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			InputMethodManager imm= (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard that the name field may have opened, before leaving the screen.
			imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), 0);

			backFragment();
			break;
		case R.id.btn_save:
			saveAlarm();
			break;
		case R.id.txt_time: 
			mTxtTime.setSelected(true);
			// The picker starts from the current tag in seconds, or 0 if no time is set.
			DialogTimePicker dlg = DialogTimePicker.newInstance(mTxtTime.getTag()!=null?(Long)mTxtTime.getTag():0L);
			dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
				@Override
				public void onDialogFinish(BaseDialog dialog, Object obj) {
					long answer = (Long)obj;
					// A result of 0 is treated as no choice, so the previous time and tag remain;
					// the highlight is cleared either way.
					if (answer != 0) {
						mTxtTime.setText(Util.getTime(mActivity, answer));
						mTxtTime.setTag(answer);
					}
					mTxtTime.setSelected(false);
				}
			});
			dlg.show(getActivity().getFragmentManager(), "dialog");
			break;
		case R.id.btn_event:
			int event_index = 0;
			if (mTxtEvent.getTag()!=null) event_index = (Integer)mTxtEvent.getTag();
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.GLUCOSE)
			.setSingleChoiceItems(event_adapter, event_index, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the checked row from the dialog's list rather than which; the position
					// becomes both the label and the tag.
					int index = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					mTxtEvent.setText(event_adapter.getItem(index).toString());
					mTxtEvent.setTag(index);
					dialog.dismiss();
				}
			})
			.create()
			.show();
			break;
		case R.id.btn_sound:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// Opens the system ringtone picker for notification sounds without a silent entry; the
			// result arrives in onActivityResult.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			if (mTxtSound.getTag()!=null) {
				// The current tag is passed as the existing URI so the picker opens with that
				// sound already checked.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mTxtSound.getTag().toString()));
			}
			
			startActivityForResult(intent, 1001);			
			break;
		case R.id.btn_retrytime:
			int time_index = 0;
			if (mTxtSnooze.getTag()!=null) time_index = (Integer)mTxtSnooze.getTag();
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.ALARM_PERIOD)
			.setSingleChoiceItems(time_adapter, time_index, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						int index = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						mTxtSnooze.setText(time_adapter.getItem(index).toString());
						// Positions map to snooze minutes: 1 to 5, 2 to 10, 3 to 15, 4 to 30, and
						// any other position, such as 0, to 0 (no snooze).
						if (index == 1){
							mTxtSnooze.setTag(5);
						} else if (index == 2){
							mTxtSnooze.setTag(10);
						} else if (index == 3){
							mTxtSnooze.setTag(15);
						} else if (index == 4){
							mTxtSnooze.setTag(30);
						} else {
							mTxtSnooze.setTag(0);
						}
						
						dialog.dismiss();
					} catch(Exception e){
						
					}
				}
			})
			.create()
			.show();

			break;
		case R.id.btn_day0:
		case R.id.btn_day1:
		case R.id.btn_day2:
		case R.id.btn_day3:
		case R.id.btn_day4:
		case R.id.btn_day5:
		case R.id.btn_day6:
			// Each day button toggles its own selected state; saveAlarm later reads those states
			// as the weekly day flags.
			v.setSelected(!v.isSelected());
			break;
		case R.id.btn_delete:
			DialogYesNo dlgYesNo = DialogYesNo.newInstance(R.string.ALARM_MSG01);
			dlgYesNo.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
				@Override
				public void onDialogFinish(BaseDialog dialog, Object obj) {
					String answer = (String) obj;
					// The yes/no dialog reports its answer as a String, and only the text true
					// deletes.
					if ("true".equals(answer)){
						// The scheduled broadcast is cancelled first, so it is dropped whether or
						// not the row delete below succeeds.
						cancelAlarm(mIdx);
						
						// The screen closes only if at least one row was deleted; otherwise the
						// dialog ends and the form stays open.
						if (mCr.delete(ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, mIdx), null, null)>0){
							Util.showToast(mActivity, R.string.DataDeleteSuccessPopup_6);
							
				            InputMethodManager imm= (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), 0);
							
							backFragment();
						}
					}
				}
			});
			dlgYesNo.show(mActivity.getFragmentManager(), "dialog");
			break;
		}
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Accepts any OK result that holds a picked URI; the picked sound's title becomes the
		// label and its Uri becomes the tag.
		if (resultCode == Activity.RESULT_OK) {
            Uri uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null){
            	Ringtone picked = RingtoneManager.getRingtone(mActivity, uri);
            	String name = picked.getTitle(mActivity);
            	
            	mTxtSound.setText(name);
        		mTxtSound.setTag(uri);
            }
        }
	}
	
	
	/**
	 * Copies the form into data, stores it, then schedules the broadcast; the screen closes only
	 * when storage returns a positive value.
	 */
	private void saveAlarm(){
		if (mTxtTime.getTag()==null){
			Util.showToast(mActivity, R.string.ValidationWarningPopup_15);
			return;
		}
		
		// A new alarm gets a fresh AlarmData here; when editing, the loaded object is reused, so
		// its row id stays set.
		if (data==null) data = new AlarmData();

		Calendar c = Calendar.getInstance();
		// The tag is in seconds, so it is scaled to milliseconds; only the hour and minute of the
		// result are kept.
		c.setTimeInMillis((Long)mTxtTime.getTag()*1000);
		
		data.createtime = (int) (System.currentTimeMillis()/1000);
		data.hour = c.get(Calendar.HOUR_OF_DAY);
		data.minute = c.get(Calendar.MINUTE);
		// The event tag is always set, by default to 1 in initView, so this unboxing has a value.
		data.event = (Integer) mTxtEvent.getTag();
		data.event_name = mTxtEvent.getText().toString();
		data.name = mEdtName.getText().toString().trim();
		data.sound = (mTxtSound.getTag()!=null?mTxtSound.getTag().toString():null);
		data.sound_name = mTxtSound.getText().toString();
		data.vibrate = mChkVibrate.isChecked();
		data.snooze = (mTxtSnooze.getTag()!=null?(Integer)mTxtSnooze.getTag():0);
		
		boolean weekly = false;
		for (int i = 0; i < 7; i++){
			data.dayofweek[i] = mTxtDays[i].isSelected();
			if (mTxtDays[i].isSelected()) weekly = true;
		}
		//요일을 하나도 선택하지 않은 경우, 알람이 울릴 요일(오늘 또는 내일)을 체크해 주자
		Calendar now = Calendar.getInstance();
		// With no day selected the alarm fires once: if the chosen time has already passed it is
		// moved to tomorrow, e.g. Tuesday 20:00 with a 07:00 alarm gives Wednesday, DAY_OF_WEEK 4,
		// flag index 3 (Calendar counts Sunday as 1).
		if (weekly == false) {
			if (now.after(c)) {
				now.add(Calendar.DATE, 1);
			}
			data.dayofweek[now.get(Calendar.DAY_OF_WEEK)-1] = true;
			data.weekly = false;
		} else {
			data.weekly = true;
		}
		
		// For an update this is the count of changed rows, not an id, so the id from the loaded
		// row stays in use; for an insert it is the new row id.
		int idx = (int) insertOrUpdate(data);
		if (idx>0){
			if (mIdx > 0){
				// An edited alarm has a broadcast already, so that one is cancelled before a new
				// one is set.
				resetReminder(data);
			} else {
				// The new id becomes the PendingIntent request code and the idx extra, which later
				// lets cancelAlarm find this broadcast.
				data._idx = idx;
				setReminder(data);
			}
			
			Util.showToast(mActivity, R.string.CheckListDataSavePopup_3);
			
            InputMethodManager imm= (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), 0);
			
			backFragment();
		} else {
			// Nothing was updated or inserted; the screen stays open so the user can retry.
			Util.showToast(mActivity, R.string.DataSaveSuccessPopup_15);
		}
	}
	
	private void cancelAlarm(int idx){
		AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mActivity, AlarmReceiver.class);
		
		// The request code idx and a matching AlarmReceiver intent identify the PendingIntent made
		// in setReminder; intent extras are not part of that match, so none are needed here.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mApp, idx, intent, PendingIntent.FLAG_MUTABLE);		
		alarmManager.cancel(pendingIntent);
	}
	
	private void resetReminder(AlarmData data){
		cancelAlarm(data._idx);
		setReminder(data);
	}
	
	private void setReminder(AlarmData data){
		// The trigger time is the next time the hour and minute occur; the selected days are not
		// used for it.
		long triggerTime = getTriggerTime(mApp, data);
		
		Intent intent = new Intent(mActivity, AlarmReceiver.class);
		intent.putExtra("idx", data._idx);

		// FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the new
		// idx extra instead of keeping the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, data._idx, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);		
		AlarmManager alarmManager = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
		
		if (data.weekly){
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				// On Android S and later the inexact setAndAllowWhileIdle is used; from M up to S
				// the exact setExactAndAllowWhileIdle is used; both may fire in Doze.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
					alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
				} else {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
				}
			}
		} else {
			// A one-time alarm uses plain set with RTC_WAKEUP, a wall-clock time that wakes the
			// device.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		}
	}
	
	
	/**
	 * 다음 알람 예약 시간 구하기 (오늘 지정 시각이 지났으면 내일)
	 */
	private long getTriggerTime(Context context, AlarmData data){
		Calendar now = Calendar.getInstance();
		Calendar trigger = Calendar.getInstance();
		trigger.set(Calendar.HOUR_OF_DAY, data.hour);
		trigger.set(Calendar.MINUTE, data.minute);
		trigger.set(Calendar.SECOND, 0);
		trigger.set(Calendar.MILLISECOND, 0);
		// Example: at 14:00 an alarm for 09:30 is already past, so one day of 86,400,000 ms is
		// added and it fires at 09:30 tomorrow; at 08:00 it fires today. An alarm set for this
		// exact minute also moves to tomorrow.
		if (now.before(trigger)){
			return trigger.getTimeInMillis();
		}else{
			return trigger.getTimeInMillis()+ (24*60*60*1000);
		}
	}


	private AlarmData queryAlarm(int idx){
		AlarmData ret = null;
        Cursor c = null;

        try{
            Uri uri = ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, idx);
            c = mCr.query(uri, SmartlogMetaData.PROJECTION, null, null, null);
            // Only the first row is read; each flag column is true only when it holds Y, so null
            // or any other value is false.
            if (c != null && c.moveToNext()) {
                ret = new AlarmData();
                ret._idx = c.getInt(c.getColumnIndex("idx"));
                ret.createtime = c.getInt(c.getColumnIndex("createtime"));
                ret.hour = c.getInt(c.getColumnIndex("hour"));
                ret.minute = c.getInt(c.getColumnIndex("minute"));
                ret.event = c.getInt(c.getColumnIndex("event"));
                ret.event_name = c.getString(c.getColumnIndex("event_name"));
                ret.name = c.getString(c.getColumnIndex("name"));
                ret.sound = c.getString(c.getColumnIndex("sound"));
                ret.sound_name = c.getString(c.getColumnIndex("sound_name"));
                ret.vibrate = "Y".equals(c.getString(c.getColumnIndex("vibrate")));
                ret.snooze = c.getInt(c.getColumnIndex("snooze"));
                ret.weekly = "Y".equals(c.getString(c.getColumnIndex("weekly")));
                ret.dayofweek[0] = "Y".equals(c.getString(c.getColumnIndex("dayofweek1")));
                ret.dayofweek[1] = "Y".equals(c.getString(c.getColumnIndex("dayofweek2")));
                ret.dayofweek[2] = "Y".equals(c.getString(c.getColumnIndex("dayofweek3")));
                ret.dayofweek[3] = "Y".equals(c.getString(c.getColumnIndex("dayofweek4")));
                ret.dayofweek[4] = "Y".equals(c.getString(c.getColumnIndex("dayofweek5")));
                ret.dayofweek[5] = "Y".equals(c.getString(c.getColumnIndex("dayofweek6")));
                ret.dayofweek[6] = "Y".equals(c.getString(c.getColumnIndex("dayofweek7")));
                ret.alive = "Y".equals(c.getString(c.getColumnIndex("alive")));
            }
        }catch(Exception e){
            Util.log(e.getMessage());
        } finally {
        	if (c!=null) c.close();
        }
        
        return ret;
	}

	
	private long insertOrUpdate(AlarmData alarm){
		ContentValues values = new ContentValues();
		// Flags are stored as Y or N text to match what queryAlarm reads back; alive is set to Y
		// on every save.
		values.put("createtime", (long) alarm.createtime);
		values.put("hour", alarm.hour);
		values.put("minute", alarm.minute);
		values.put("event", alarm.event);
		values.put("event_name", alarm.event_name);
		values.put("name", alarm.name);
		values.put("sound", alarm.sound);
		values.put("sound_name", alarm.sound_name);
		values.put("vibrate", alarm.vibrate?"Y":"N");
		values.put("weekly", alarm.weekly?"Y":"N");
		values.put("snooze", alarm.snooze);
		values.put("dayofweek1", alarm.dayofweek[0]?"Y":"N");
		values.put("dayofweek2", alarm.dayofweek[1]?"Y":"N");
		values.put("dayofweek3", alarm.dayofweek[2]?"Y":"N");
		values.put("dayofweek4", alarm.dayofweek[3]?"Y":"N");
		values.put("dayofweek5", alarm.dayofweek[4]?"Y":"N");
		values.put("dayofweek6", alarm.dayofweek[5]?"Y":"N");
		values.put("dayofweek7", alarm.dayofweek[6]?"Y":"N");
		values.put("alive", "Y");
		
		// Update rewrites the row selected by mIdx and returns the number of rows changed; insert
		// returns the id parsed from the new row's URI.
		if (mIdx > 0){
			return mCr.update(ContentUris.withAppendedId(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, mIdx), values, null, null);
		} else {
			Uri uri = mCr.insert(SmartlogMetaData.SmartlogAlarm.CONTENT_URI, values);
			if (uri != null){
				return ContentUris.parseId(uri);
			}
		}
		
		// Reached only when insert returns no URI; saveAlarm treats 0 as a failed save.
		return 0;
	}
	
}
