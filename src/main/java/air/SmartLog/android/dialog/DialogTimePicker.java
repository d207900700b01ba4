/*
 * Wraps the platform TimePickerDialog, starting from a preset time in seconds or from the current
 * time. It reports the picked hour and minute, or 0 on cancel, through the listener; with no
 * listener it dismisses itself.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.util.Util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class DialogTimePicker extends BaseDialog
		implements TimePickerDialog.OnTimeSetListener {

	private long mTimemillis;

	public static DialogTimePicker newInstance(long timemillis) {
		DialogTimePicker f = new DialogTimePicker();
		Bundle args = new Bundle();
		args.putLong("timemillis", timemillis);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if( getArguments() != null ) {
			mTimemillis = getArguments().getLong("timemillis");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = cal.get(Calendar.MINUTE);

		// A preset of 0 keeps the current hour and minute. Otherwise seconds become milliseconds,
		// so 3600 becomes 3600000.
		if( mTimemillis != 0 ) {
			cal.setTimeInMillis(mTimemillis * 1000);
			currentHour = cal.get(Calendar.HOUR_OF_DAY);
			currentMinute = cal.get(Calendar.MINUTE);
		}

		// The 12- or 24-hour layout follows the device setting, read through the application
		// context.
		TimePickerDialog dialog = new TimePickerDialog(
				getActivity(),
				this,
				currentHour,
				currentMinute,
				DateFormat.is24HourFormat(SmartlogApp.getInstance()));

		// The negative button is replaced so that cancel reports Long 0, which lets the caller
		// tell a cancel from a picked time.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if( mListener != null ) {
							mListener.onDialogFinish(mInstance, Long.valueOf(0l));
						}
						else {
							getDialog().dismiss();
						}
					}
				});

		return dialog;
	}

	@Override
	public void onTimeSet(TimePicker tp, int hour, int minute) {
		if( mListener != null ) {
			// The result is whatever Util.getTimeMillis builds from the hour and minute alone.
			mListener.onDialogFinish(DialogTimePicker.this, Util.getTimeMillis(hour, minute));
		}
		else {
			getDialog().dismiss();
		}
	}
}
