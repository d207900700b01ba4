/*
 * Shows the platform date picker set to a given day, or to today. On confirm it turns the picked
 * date into a time value with Util.getTimeMillis and passes it to the BaseDialog listener; on
 * cancel it passes 0 instead.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DialogDatePicker extends BaseDialog {

	// 초 단위 시간, 0이면 오늘 날짜
	private long mTimemillis;
	

	public static DialogDatePicker newInstance(long timemillis) {
		DialogDatePicker dialog = new DialogDatePicker();
		Bundle arg = new Bundle();
		arg.putLong("timemillis", timemillis);
		dialog.setArguments(arg);
		return dialog;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are read here, so a dialog made without newInstance keeps mTimemillis at 0 and
		// opens on today.
		if(getArguments()!=null) {
			mTimemillis = getArguments().getLong("timemillis");
		}
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		if(savedInstanceState!=null) {
			mResource = savedInstanceState.getInt("resource");
		}
		

		Calendar c 		= Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);
		int currentMonth = c.get(Calendar.MONTH);
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		
		if(mTimemillis!=0) {
			// The stored value is in seconds, so it is scaled to milliseconds before use; for
			// example, 86400 becomes 86,400,000.
			c.setTimeInMillis(mTimemillis*1000);
			currentYear = c.get(Calendar.YEAR);
			currentMonth = c.get(Calendar.MONTH);
			currentDay = c.get(Calendar.DAY_OF_MONTH);
			
		}

		// No date-set listener is given; both buttons are replaced below, so results go only
		// through mListener.
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), null , currentYear, currentMonth, currentDay);
		dpd.getDatePicker();

		dpd.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(mListener!=null) {
					mListener.onDialogFinish(mInstance, 0l);
				} else {
					getDialog().dismiss();
				}
			}
		});
		
		dpd.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.CONFIRM),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DatePickerDialog dpd = (DatePickerDialog)dialog;
				DatePicker dp 		 = dpd.getDatePicker();
				// Clearing focus first lets a value still being typed into the picker be taken in
				// before it is read.
				dp.clearFocus();

				// DatePicker months start at 0, so one is added before the date is passed on.
				long timemillis = Util.getTimeMillis(dp.getYear(), (dp.getMonth()+1), dp.getDayOfMonth());
				
				if(mListener!=null) {
					mListener.onDialogFinish(DialogDatePicker.this, timemillis);
				} else {
					getDialog().dismiss();
				}
			}
		});
	    return dpd;
	}

}
