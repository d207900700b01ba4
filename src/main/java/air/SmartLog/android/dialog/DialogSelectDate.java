/*
 * Shows two date pickers for the start and end of a range, preset from times given in seconds.
 * Confirm checks the range and either shows a toast and stays open, or hands both chosen days to
 * the listener as a two-element Long array. Cancel hands over null. Without a listener, either
 * button just dismisses the dialog.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DialogSelectDate extends BaseDialog implements View.OnClickListener {

	private long mStartDate, mEndDate;
	private DatePicker mDpBegin, mDpEnd;

	/**
	 * Start and end are epoch seconds; 0 means no preset, and that picker shows today.
	 */
	public static DialogSelectDate newInstance(long start, long end) {
		DialogSelectDate f = new DialogSelectDate();
		Bundle args = new Bundle();
		args.putLong("start", start);
		args.putLong("end", end);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if( getArguments() != null ) {
			mStartDate = getArguments().getLong("start");
			mEndDate = getArguments().getLong("end");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if( savedInstanceState != null ) {
			mResource = savedInstanceState.getInt("resource");
		}

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select_date);
		dialog.setCancelable(true);

		dialog.findViewById(R.id.btn_confirm).setOnClickListener(this);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mDpBegin = (DatePicker)dialog.findViewById(R.id.dp_begin);
		mDpEnd = (DatePicker)dialog.findViewById(R.id.dp_end);

		// One Calendar serves both pickers. With a start preset but an end of 0, the end picker
		// keeps the start's day rather than today.
		Calendar cal = Calendar.getInstance();
		if( mStartDate != 0 ) {
			cal.setTimeInMillis(mStartDate * 1000);
		}
		mDpBegin.init(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				null);

		if( mEndDate != 0 ) {
			cal.setTimeInMillis(mEndDate * 1000);
		}
		mDpEnd.init(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				null);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.btn_confirm:
			{
				// Clearing focus makes a picker commit a value still being typed before it is
				// read.
				mDpBegin.clearFocus();
				mDpEnd.clearFocus();

				// DatePicker months start at 0, hence the +1 for Util.getTimeMillis. The dates are
				// then compared as strings against today in yyyy-MM-dd form.
				String begin = Util.getDate(Util.getTimeMillis(mDpBegin.getYear(), mDpBegin.getMonth()+1, mDpBegin.getDayOfMonth()));
				String end = Util.getDate(Util.getTimeMillis(mDpEnd.getYear(), mDpEnd.getMonth()+1, mDpEnd.getDayOfMonth()));
				if( begin.compareTo(
						Util.getToday("yyyy-MM-dd")) > 0 )
				{
					Util.showToast(getActivity(), R.string.DataSaveSuccessPopup_12);
					break;
				}
				if( begin.compareTo(end) > 0 ) {
					Util.showToast(getActivity(), R.string.DateSelectErrorPopup_2);
					break;
				}

				Calendar begin_c = Calendar.getInstance();
				begin_c.set(mDpBegin.getYear(), mDpBegin.getMonth(), mDpBegin.getDayOfMonth(),
						0, 0, 0);
				Calendar end_c = Calendar.getInstance();
				end_c.set(mDpEnd.getYear(), mDpEnd.getMonth(), mDpEnd.getDayOfMonth(),
						0, 0, 0);
				// Both calendars are set to midnight, so the gap is in whole days. In a non-leap
				// year, 1 Jan to 31 Mar is 89 days and passes, while 1 Jan to 1 Apr is 90 and is
				// refused.
				if( (int)TimeUnit.MILLISECONDS.toDays(Math.abs(end_c.getTimeInMillis() - begin_c.getTimeInMillis())) >= 90 ) {
					Util.showToast(getActivity(), R.string.ValidationWarningPopup_32);
					break;
				}

				if( mListener != null ) {
					long b = Util.getTimeMillis(mDpBegin.getYear(), mDpBegin.getMonth()+1, mDpBegin.getDayOfMonth());
					long e = Util.getTimeMillis(mDpEnd.getYear(), mDpEnd.getMonth()+1, mDpEnd.getDayOfMonth());

					// Index 0 holds the start and index 1 the end, both as returned by
					// Util.getTimeMillis.
					Long[] result = new Long[2];
					result[0] = Long.valueOf(b);
					result[1] = Long.valueOf(e);
					mListener.onDialogFinish(DialogSelectDate.this, result);
				}
				else {
					getDialog().dismiss();
				}
			}
			break;

			case R.id.btn_cancel:
			{
				if( mListener != null ) {
					mListener.onDialogFinish(DialogSelectDate.this, null);
				}
				else {
					getDialog().dismiss();
				}
			}
			break;
		}
	}
}
