/*
 * Drives the date-range dialog through its two date pickers and its confirm button. For each range
 * it checks which toast appears and what reaches the finish listener. The listener stores its data
 * in the result field, and pick clears that field before each click, so a null after a click means
 * the dialog refused the range. Days are given as offsets from today, so the expectations hold on
 * any run date.
 */
package air.SmartLog.android.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.util.Util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogSelectDateTest {
	private Object result;

	/** Confirm refuses a start after today, a start after the end and 90 days or more; else it hands on both days */
	@Test
	public void confirmChecksTheRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogSelectDate d = DialogSelectDate.newInstance(Util.getAddMillis(-6, 0), Util.getAddMillis(0, 0));
		d.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
			public void onDialogFinish(BaseDialog dialog, Object data) { result = data; }
		});
		d.show(activity.getFragmentManager(), "dialog");
		activity.getFragmentManager().executePendingTransactions();
		Dialog dialog = d.getDialog();

		// A start of tomorrow lies after today and is refused with this message, even though the
		// end date is valid.
		assertEquals(null, pick(dialog, 1, 1, R.string.DataSaveSuccessPopup_12));
		assertEquals(null, pick(dialog, -1, -3, R.string.DateSelectErrorPopup_2));
		// Today minus 95 days runs past the 90-day limit, so this range is refused.
		assertEquals(null, pick(dialog, -95, 0, R.string.ValidationWarningPopup_32));

		// Passing 0 as the toast means no toast may appear. The two returned values are compared
		// through Util.getDate, so only the calendar day has to match.
		Long[] days = (Long[])pick(dialog, -10, -2, 0);
		assertEquals(Util.getAddDate(-10), Util.getDate(days[0]));
		assertEquals(Util.getAddDate(-2), Util.getDate(days[1]));
	}

	private Object pick(Dialog dialog, int from, int to, int toast) {
		result = null;
		// Resetting the toasts means a toast left by an earlier pick cannot satisfy this pick's
		// check.
		ShadowToast.reset();
		set((DatePicker)dialog.findViewById(R.id.dp_begin), from);
		set((DatePicker)dialog.findViewById(R.id.dp_end), to);
		dialog.findViewById(R.id.btn_confirm).performClick();
		// The click posts its toast and its finish callback to the main looper, and both must have
		// run before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast == 0 ? null : dialog.getContext().getString(toast), ShadowToast.getTextOfLatestToast());
		return result;
	}

	private static void set(DatePicker dp, int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Calendar.MONTH is zero-based, which is the form DatePicker.updateDate expects.
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
