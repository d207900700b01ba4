package air.SmartLog.android.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.InputFragment;
import air.SmartLog.android.MainActivity;
import air.SmartLog.android.R;
import air.SmartLog.android.SmartlogApp;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.dialog.DialogGlucoseValue;
import air.SmartLog.android.util.Util;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/** The time-of-day report averages the readings of each hour over the period; its tabs keep one meal kind. */
	@Test
	public void dailyAveragesByTimeOfDay() {
		save(100, at(0, 8, 10), -1);
		save(140, at(-1, 8, 40), 1);
		save(200, at(-1, 20, 5), 0);
		MainActivity main = start();
		BaseContainerFragment daily = open(main, new ReportDailyFragment());

		assertEquals("{" + at(0, 8, 30) + "=120.0, " + at(0, 20, 30) + "=200.0}", series(daily, "mDataset", "LINE").toString());
		daily.getView().findViewById(R.id.btn_pre).performClick();
		assertEquals("{" + at(0, 8, 30) + "=100.0}", series(daily, "mDataset", "LINE").toString());

		daily.getView().findViewById(R.id.btn_all).performClick();
		Dialog value = tap(main, daily, "mChartView", "mRenderer", 0, at(0, 20, 5), 200);
		assertEquals("200", text(value, R.id.txt_value));
		assertEquals(main.getString(R.string.GLUCOSE_VALUE), text(value, R.id.txt_type));
		assertEquals(Util.getTime(main, at(0, 20, 5)), text(value, R.id.txt_date));
	}

	/** The mixed graph puts glucose beside the insulin (both doses), carbohydrates or exercise of each record. */
	@Test
	public void mixedShowsGlucoseBesideInsulinCarbsAndExercise() {
		GlucoseDataEx r = reading(150, at(0, 7, 0), 0);
		r._insulin1_amount = 4;
		r._insulin2_amount = 2.5;
		db().insert(r, false);
		r = reading(0, at(0, 12, 0), 0);
		r._carb = 60;
		db().insert(r, false);
		r = reading(0, at(-1, 18, 0), 0);
		r._exercise_time = 30;
		db().insert(r, false);
		MainActivity main = start();
		BaseContainerFragment mixed = open(main, new ReportMixedFragment());
		View view = mixed.getView();

		assertEquals("{" + at(0, 7, 0) + "=150.0}", series(mixed, "mDataset", "GLUCOSE").toString());
		assertEquals("{" + at(0, 7, 0) + "=6.5}", series(mixed, "mDataset", "SUB").toString());
		Dialog value = tap(main, mixed, "mChartView", "mRenderer", 1, at(0, 7, 0), 6.5);
		assertEquals(main.getString(R.string.MIXED_GRAPH_GLUCOSE), text(value, R.id.txt_name));
		assertEquals("6.5 U", text(value, R.id.txt_value));
		value.dismiss();

		view.findViewById(R.id.layout_carb).performClick();
		assertEquals("{" + at(0, 12, 0) + "=60.0}", series(mixed, "mDataset", "SUB").toString());
		assertEquals("(mg/dL / g)", text(view, R.id.txt_unit_graph));
		view.findViewById(R.id.layout_exersize).performClick();
		assertEquals("{" + at(-1, 18, 0) + "=30.0}", series(mixed, "mDataset", "SUB").toString());
	}

	/** The logbook lists the records by day, 20 a page, the next page when scrolled to the end; the filter keeps one kind; a row opens it. */
	@Test
	public void handbookPagesTheRecordsByDay() {
		for (int i = 0; i < 25; i++) {
			save(100 + i, at(-(i / 10), 20 - i % 10, 0), 0);
		}
		GlucoseDataEx carb = reading(0, at(-5, 12, 0), 0);
		carb._carb = 45;
		db().insert(carb, false);
		MainActivity main = start();
		BaseContainerFragment handbook = open(main, new ReportHandbookFragment());
		ListView list = handbook.getView().findViewById(R.id.list_glucose);

		assertEquals(2 + 20, list.getAdapter().getCount());
		assertEquals(Util.getDate(main, at(0, 12, 0)), list.getAdapter().getItem(0));
		assertEquals("100", text(list.getAdapter().getView(1, null, list), R.id.txt_glucose));
		assertEquals(Util.getDate(main, at(-1, 12, 0)), list.getAdapter().getItem(11));

		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(4 + 26, list.getAdapter().getCount());
		assertEquals("45", text(list.getAdapter().getView(29, null, list), R.id.txt_carb));

		((Spinner) handbook.getView().findViewById(R.id.spin_filter)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Util.getDate(main, at(-5, 12, 0)), list.getAdapter().getItem(0));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(main.getCurrentFragment() instanceof InputFragment);
		assertTrue(main.findViewById(R.id.tab2).isSelected());
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity start() {
		Util.setPreference(RuntimeEnvironment.getApplication(), "permission_check", true);
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	static BaseContainerFragment open(MainActivity main, BaseContainerFragment report) {
		main.switchContent(report);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentFragment();
	}

	static air.SmartLog.android.database.DBProc db() {
		return ((SmartlogApp) RuntimeEnvironment.getApplication()).getDatabase();
	}

	/** days from today, at hour:minute */
	static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	static GlucoseDataEx reading(double glucose, long createdate, int meal) {
		GlucoseDataEx r = new GlucoseDataEx();
		r._glucose_data = glucose;
		r._createdate = createdate;
		r._flag_meal = meal;
		r._ketone_data = -1;
		r._gki = -1;
		return r;
	}

	static void save(double glucose, long createdate, int meal) {
		db().insert(reading(glucose, createdate, meal), false);
	}

	static String text(Object in, int id) {
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** x → y of the chart series with that title */
	static TreeMap<Long, Double> series(Object report, String dataset, String title) {
		XYMultipleSeriesDataset d = field(report, dataset);
		TreeMap<Long, Double> points = new TreeMap<Long, Double>();
		for (int i = 0; i < d.getSeriesCount(); i++) {
			XYSeries s = d.getSeriesAt(i);
			for (int k = 0; s.getTitle().equals(title) && k < s.getItemCount(); k++) {
				points.put((long) s.getX(k), s.getY(k));
			}
		}
		return points;
	}

	/** touches the chart where the point (x, y) of that scale is drawn; the dialog it opens */
	static Dialog tap(MainActivity main, Object report, String chart, String renderer, int scale, double x, double y) {
		shadowOf(Looper.getMainLooper()).idle();
		GraphicalView view = field(report, chart);
		XYMultipleSeriesRenderer r = field(report, renderer);
		double[] range = r.getRange(scale);
		int[] m = r.getMargins();
		float left = view.getPaddingLeft() + m[1], top = view.getPaddingTop() + m[0];
		float right = view.getWidth() - view.getPaddingRight() - m[3], bottom = view.getHeight() - view.getPaddingBottom() - m[2];
		float px = (float) (left + (x - range[0]) * (right - left) / (range[1] - range[0]));
		float py = (float) (bottom - (y - range[2]) * (bottom - top) / (range[3] - range[2]));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px, py, 0));
		shadowOf(Looper.getMainLooper()).idle();
		main.getFragmentManager().executePendingTransactions();
		DialogGlucoseValue d = (DialogGlucoseValue) main.getFragmentManager().findFragmentByTag("glucose");
		assertNotNull("no value dialog", d);
		return d.getDialog();
	}
}
