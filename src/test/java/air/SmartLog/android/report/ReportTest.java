/*
 * Exercises the report screens reached from the Reports tab (trend, time of day, mixed graph and
 * logbook) on readings inserted straight into the app database before MainActivity starts. Times
 * come from at(), relative to today, so the expected values follow the current period. Chart
 * contents and ranges are read by reflection from the report fragments' private achartengine
 * fields, and tap() turns a data point into screen coordinates to open its value dialog. Each test
 * builds its own activity; the helpers at the end keep no state.
 */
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
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.more.UserinfoFragment;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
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

	/** The trend's statistics over the period (7 days): average, deviation, meal averages, counts per range, tests a day; ketone too. */
	@Test
	public void trendStatistics() {
		// Five glucose readings fall in the 7-day period; the one 10 days back does not. Their
		// average is (60 + 100 + 200 + 75 + 150) / 5 = 117, meal -1 gives (60 + 100) / 2 = 80 over
		// 2 readings, and meal 1 leaves 200 alone.
		save(60, at(-1, 7, 0), -1);
		save(100, at(-2, 7, 0), -1);
		save(200, at(-3, 9, 0), 1);
		save(75, at(-4, 15, 0), 0);
		save(150, at(0, 1, 0), 0);
		save(300, at(-10, 9, 0), 1);
		// Two records with glucose 0 and ketone 1.2 and 0.8: average 1.0, deviation 0.2, 2 / 7 ≈
		// 0.3 a day; they stay out of the glucose count of 5.
		for (int i = 0; i < 2; i++) {
			GlucoseDataEx r = reading(0, at(-1, 10 + i, 0), 0);
			r._ketone_data = 1.2 - 0.4 * i;
			db().insert(r, false);
		}
		MainActivity main = start();
		BaseContainerFragment report = openReport(main, R.id.btn_trend);
		View trend = report.getView();
		trend.findViewById(R.id.btn_statistics).performClick();
		View stats = trend.findViewById(R.id.report_statistics);
		assertEquals(View.VISIBLE, stats.getVisibility());

		String[] ids = { "txt_avg", "117", "txt_deviation", "52", "txt_pre_meal", "80", "txt_post_meal", "200",
				"txt_premeal_count", "(2)", "txt_postmeal_count", "(1)", "txt_overall_count", "(5)", "txt_measurement_count_glucose", "0.7",
				"txt_glucose1_1", "1", "txt_glucose1_3", "2", "txt_percent1_3", "(40%)", "txt_percent2_1", "(50%)", "txt_percent3_4", "(100%)",
				"txt_avg_ketone", "1.0", "txt_deviation_ketone", "0.2", "txt_measurement_count_ketone", "0.3" };
		// Pairs of id name and expected text. Deviation 52 is sqrt(13280 / 5) ≈ 51.5, 5 / 7 ≈ 0.7
		// tests a day, and 2 of the 5 readings gives (40%).
		for (int i = 0; i < ids.length; i += 2) {
			// Ids are resolved by name at run time, and the name is the assert message, so a
			// failure says which field was wrong.
			assertEquals(ids[i], ids[i + 1], text(stats, main.getResources().getIdentifier(ids[i], "id", main.getPackageName())));
		}

		// a swipe on either chart moves both charts to the same period: the week before, then back
		String[] charts = { "mChartViewGK", "mChartViewGW" };
		// The first pass swipes one chart from x 300 to 600 and expects the week before (week -1);
		// the second swipes the other chart from 600 to 300 and expects the current week again
		// (week 0).
		for (int week = -1, i = 0; i < 2; week++, i++) {
			GraphicalView chart = field(report, charts[i]);
			chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300 + 300 * i, 100, 0));
			chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 600 - 300 * i, 100, 0));
			// Expected x-axis start: the date 7·week − 6 days from today, shifted by getAddMillis
			// with 0 and -12, the value both renderers must hold.
			double from = Util.getAddMillis(Util.getAddDate(7 * week - 6), 0, -12);
			// getRange(1) is scale 1's {minX, maxX, minY, maxY}; [0] is its minimum x.
			assertEquals(from, ((XYMultipleSeriesRenderer) field(report, "mRendererGK")).getRange(1)[0], 0);
			assertEquals(from, ((XYMultipleSeriesRenderer) field(report, "mRendererGW")).getRange(1)[0], 0);
		}
	}

	/**
	 * A touched point of the trend opens its value. Share asks for the user's name first (yes opens the user information);
	 * with a name it draws the report into a PNG and sends it as a content Uri.
	 */
	@Test
	public void trendPointAndShare() {
		save(200, at(-3, 9, 0), 1);
		MainActivity main = start();
		BaseContainerFragment trend = openReport(main, R.id.btn_trend);
		// Scale 0 of the chart holds the glucose points; touching the 200 reading opens its value
		// dialog.
		Dialog value = tap(main, trend, "mChartViewGK", "mRendererGK", 0, at(-3, 9, 0), 200);
		assertEquals("200", text(value, R.id.txt_value));
		value.dismiss();

		trend.getView().findViewById(R.id.btn_share).performClick();
		trend.getView().findViewById(R.id.btn_send).performClick();
		// Commits the DialogYesNo fragment the send raised, so it can be found by its tag.
		main.getFragmentManager().executePendingTransactions();
		Dialog ask = ((DialogYesNo) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof UserinfoFragment);
		// Yes leads to the user information screen, and nothing is sent.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Back on the trend with a name set, the send goes straight through without asking.
		main.onBackPressed();
		((SmartlogApp) RuntimeEnvironment.getApplication()).getUserConfig()._name = "Kim";
		trend.getView().findViewById(R.id.btn_send).performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The PNG is named from the user name, the Email_2 string and the period from 6 days ago
		// to today, in the download folder.
		File png = new File(Util.getDownFile("") + "Kim" + main.getString(R.string.Email_2) + "_" + Util.getAddDate(-6) + "-" + Util.getAddDate(0) + ".png");
		// Shared through the app's FileProvider authority, the package name plus ".fileprovider".
		assertEquals(FileProvider.getUriForFile(main, main.getPackageName() + ".fileprovider", png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		Bitmap b = BitmapFactory.decodeFile(png.getPath());
		// Decoding the file shows a real image with a size was written.
		assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
	}

	/** The time-of-day report averages the readings of each hour over the period; its tabs keep one meal kind. */
	@Test
	public void dailyAveragesByTimeOfDay() {
		// 8:10 today and 8:40 yesterday share the 8 o'clock slot: (100 + 140) / 2 = 120, plotted
		// at 8:30 today; the 20:05 reading gives 200 at 20:30.
		save(100, at(0, 8, 10), -1);
		save(140, at(-1, 8, 40), 1);
		save(200, at(-1, 20, 5), 0);
		MainActivity main = start();
		BaseContainerFragment daily = openReport(main, R.id.btn_daily_trend);

		assertEquals("{" + at(0, 8, 30) + "=120.0, " + at(0, 20, 30) + "=200.0}", series(daily, "mDataset", "LINE").toString());
		// btn_pre keeps meal -1 only, so just the 100 reading remains.
		daily.getView().findViewById(R.id.btn_pre).performClick();
		assertEquals("{" + at(0, 8, 30) + "=100.0}", series(daily, "mDataset", "LINE").toString());

		daily.getView().findViewById(R.id.btn_all).performClick();
		// The dialog shows the reading's own time, 20:05, not the half-hour point of its slot.
		Dialog value = tap(main, daily, "mChartView", "mRenderer", 0, at(0, 20, 5), 200);
		assertEquals("200", text(value, R.id.txt_value));
		assertEquals(main.getString(R.string.GLUCOSE_VALUE), text(value, R.id.txt_type));
		assertEquals(Util.getTime(main, at(0, 20, 5)), text(value, R.id.txt_date));
	}

	/** The mixed graph puts glucose beside the insulin (both doses), carbohydrates or exercise of each record. */
	@Test
	public void mixedShowsGlucoseBesideInsulinCarbsAndExercise() {
		GlucoseDataEx r = reading(150, at(0, 7, 0), 0);
		// Both doses add up to the 6.5 plotted in the SUB series.
		r._insulin1_amount = 4;
		r._insulin2_amount = 2.5;
		db().insert(r, false);
		// Glucose 0 keeps this record and the next out of the GLUCOSE series, which holds the 7:00
		// reading only.
		r = reading(0, at(0, 12, 0), 0);
		r._carb = 60;
		db().insert(r, false);
		r = reading(0, at(-1, 18, 0), 0);
		r._exercise_time = 30;
		db().insert(r, false);
		MainActivity main = start();
		BaseContainerFragment mixed = openReport(main, R.id.btn_mixed);
		View view = mixed.getView();

		assertEquals("{" + at(0, 7, 0) + "=150.0}", series(mixed, "mDataset", "GLUCOSE").toString());
		assertEquals("{" + at(0, 7, 0) + "=6.5}", series(mixed, "mDataset", "SUB").toString());
		// Scale 1 carries the SUB values; the dialog shows the summed dose in units.
		Dialog value = tap(main, mixed, "mChartView", "mRenderer", 1, at(0, 7, 0), 6.5);
		assertEquals(main.getString(R.string.MIXED_GRAPH_GLUCOSE), text(value, R.id.txt_name));
		assertEquals("6.5 U", text(value, R.id.txt_value));
		value.dismiss();

		// The carb tab switches SUB to carbohydrates and the unit label to mg/dL / g; the exercise
		// tab then switches it to exercise time.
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
			// 25 readings, ten a day from 20:00 down to 11:00: today 100–109, yesterday 110–119,
			// two days back 120–124.
			save(100 + i, at(-(i / 10), 20 - i % 10, 0), 0);
		}
		// The oldest record of all, so it lands on the last row.
		GlucoseDataEx carb = reading(0, at(-5, 12, 0), 0);
		carb._carb = 45;
		db().insert(carb, false);
		MainActivity main = start();
		BaseContainerFragment handbook = openReport(main, R.id.btn_handbook);
		ListView list = handbook.getView().findViewById(R.id.list_glucose);

		// The first page of 20 records spans two days, each under a date header: 2 + 20 rows.
		assertEquals(2 + 20, list.getAdapter().getCount());
		// A header's item is the day's date; 12:00 only picks a time inside that day.
		assertEquals(Util.getDate(main, at(0, 12, 0)), list.getAdapter().getItem(0));
		assertEquals("100", text(list.getAdapter().getView(1, null, list), R.id.txt_glucose));
		// Row 11 is the second header: one header and ten records come before it.
		assertEquals(Util.getDate(main, at(-1, 12, 0)), list.getAdapter().getItem(11));

		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolled to the end and reported idle, the list loads the next page: 26 records under 4
		// date headers.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(4 + 26, list.getAdapter().getCount());
		// Row 29, the last, is the carb record.
		assertEquals("45", text(list.getAdapter().getView(29, null, list), R.id.txt_carb));

		((Spinner) handbook.getView().findViewById(R.id.spin_filter)).setSelection(4);
		// Filter entry 4 leaves only the carb record, under its own date header.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Util.getDate(main, at(-5, 12, 0)), list.getAdapter().getItem(0));

		// A record row opens the record in the Input tab, with that tab selected.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(main.getCurrentFragment() instanceof InputFragment);
		assertTrue(main.findViewById(R.id.tab2).isSelected());
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity start() {
		Util.setPreference(RuntimeEnvironment.getApplication(), "permission_check", true);
		// visible() attaches the window so views are laid out with a size, which tap() needs to
		// map points to pixels.
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	/** the Reports tab's button */
	static BaseContainerFragment openReport(MainActivity main, int button) {
		main.findViewById(R.id.tab3).performClick();
		main.getCurrentFragment().getView().findViewById(button).performClick();
		// Idling lets the report build its charts and lists before the fragment is returned.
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
		// Seconds since the epoch, the unit _createdate holds; the local time zone decides which
		// day a time falls on.
		return c.getTimeInMillis() / 1000;
	}

	static GlucoseDataEx reading(double glucose, long createdate, int meal) {
		GlucoseDataEx r = new GlucoseDataEx();
		r._glucose_data = glucose;
		r._createdate = createdate;
		r._flag_meal = meal;
		// Ketone and GKI start at -1; only the tests that need a ketone value overwrite it.
		r._ketone_data = -1;
		r._gki = -1;
		return r;
	}

	static void save(double glucose, long createdate, int meal) {
		db().insert(reading(glucose, createdate, meal), false);
	}

	static String text(Object in, int id) {
		// Accepts a Dialog or a View, since both are searched for the id.
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			// Only fields declared on the object's own class are found, not inherited ones; any
			// failure becomes an AssertionError so the test fails where the field is missing.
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
			// Series with another title add nothing; if several matching series share an x, the
			// last y wins. X is cast to long, seconds as at() returns.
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
		// range is {minX, maxX, minY, maxY}; margins are {top, left, bottom, right}, which with
		// the padding bound the plot area.
		double[] range = r.getRange(scale);
		int[] m = r.getMargins();
		float left = view.getPaddingLeft() + m[1], top = view.getPaddingTop() + m[0];
		float right = view.getWidth() - view.getPaddingRight() - m[3], bottom = view.getHeight() - view.getPaddingBottom() - m[2];
		// Linear mapping: an x a quarter of the way through the range lands a quarter of the width
		// from the left; y grows upward, so it is measured up from the bottom.
		float px = (float) (left + (x - range[0]) * (right - left) / (range[1] - range[0]));
		float py = (float) (bottom - (y - range[2]) * (bottom - top) / (range[3] - range[2]));
		// Down then up at the same spot, 10 ms apart, is taken by the chart as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px, py, 0));
		shadowOf(Looper.getMainLooper()).idle();
		main.getFragmentManager().executePendingTransactions();
		// Pending transactions are committed first, so the dialog fragment is found under its
		// "glucose" tag.
		DialogGlucoseValue d = (DialogGlucoseValue) main.getFragmentManager().findFragmentByTag("glucose");
		assertNotNull("no value dialog", d);
		return d.getDialog();
	}
}
