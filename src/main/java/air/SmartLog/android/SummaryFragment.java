/*
 * Fills the summary screen from the database for the seven days ending today. Refresh computes the
 * period once and passes it to three steps: the latest readings list, the average, minimum and
 * maximum for glucose, ketone and GKI, and a glucose line chart with low and high target lines.
 * Refresh does nothing until onCreateView has inflated the layout, and it reloads the user config
 * each time. Each step clears or rewrites its own views, so Refresh can be called again without
 * duplicating rows or charts.
 */
package air.SmartLog.android;

import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.util.Util;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.ChartFactory;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 요약 화면 (tab1): 최근 측정값, 최근 7일 평균/최저/최고, 혈당 그래프
 */
public class SummaryFragment extends BaseContainerFragment {

	/** 평균을 내는 기간 (일) */
	private static final int SUMMARY_DAYS = 7;
	/** 보여주는 최근 측정값 수 */
	private static final int LATEST_COUNT = 5;

	/**
	 * Taken from the application in onCreateView, before the first Refresh.
	 */
	private DBProc mDb;
	private LinearLayout mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (LinearLayout) inflater.inflate(R.layout.fragment_summary, container, false);
		// Returning true consumes every touch that reaches this layout, so touches are not passed
		// on to views behind it.
		mLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mDb = mApp.getDatabase();
		Refresh();
		return mLayout;
	}

	@Override
	protected void Refresh() {
		// Guard for calls made before the view exists.
		if (mLayout == null) return;
		mConfig = mApp.getUserConfig();

		Calendar cal = Calendar.getInstance();
		String today = DateFormat.format("yyyy-MM-dd", cal).toString();
		// Example: on the 10th, 1 - 7 = -6 moves the calendar to the 4th, and midnight is set
		// below, so the period runs from the 4th through the 10th, seven calendar days. The same
		// instant in milliseconds is the chart's left edge.
		cal.add(Calendar.DATE, 1 - SUMMARY_DAYS);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// The first element is the period start and the second is today, both as yyyy-MM-dd
		// strings.
		String[] period = { DateFormat.format("yyyy-MM-dd", cal).toString(), today };

		showLatest(today);
		showAverage(period);
		showChart(period, cal.getTimeInMillis());
	}

	/** 최근 측정값 */
	private void showLatest(String today) {
		LinearLayout list = (LinearLayout) mLayout.findViewById(R.id.layout_list);
		list.removeAllViews();
		// Asks for readings from 1970-01-01 through today, passing LATEST_COUNT as the number of
		// rows to show.
		ArrayList<GlucoseDataEx> latest = mDb.query(new String[] { "1970-01-01", today, String.valueOf(LATEST_COUNT), "0" }, mConfig._glucose_unit);
		if (latest != null) {
			for (GlucoseDataEx data : latest) {
				String value;
				// The order of checks matters: a ketone-flagged row shows _glucose_data divided by
				// 10 as mmol/L; otherwise a positive glucose value shows Lo, Hi or the formatted
				// number plus the user unit; otherwise a non-negative ketone value is shown; a row
				// with none of these is skipped.
				if (data._flag_ketone == 1) {
					value = (data._glucose_data / 10) + " mmol/L (K)";
				} else if (data._glucose_data > 0) {
					if (data._flag_hilow == -1)
						value = "Lo";
					else if (data._flag_hilow == 1)
						value = "Hi";
					else
						value = mApp.getGlucoseStrFormat(data._glucose_data);
					value += " " + mConfig._s_glucose_unit;
				} else if (data._ketone_data >= 0) {
					value = data._ketone_data + " mmol/L (K)";
				} else {
					continue;
				}
				TextView row = new TextView(mActivity);
				row.setPadding(0, 8, 0, 8);
				row.setText(data._date + " " + data._createtime + "    " + value);
				list.addView(row);
			}
		}
		// The empty message depends on the rows actually added, so if every row was skipped it
		// still shows.
		mLayout.findViewById(R.id.latest_no_msg).setVisibility(list.getChildCount() > 0 ? View.GONE : View.VISIBLE);
	}

	/** 기간 평균, 최저, 최고 */
	private void showAverage(String[] period) {
		ArrayList<Double> minMax = mDb.queryMinMax(period, mConfig._glucose_unit);
		// The list is read as index 0 minimum, 1 maximum, 2 average; a null result or an average
		// of 0 shows "-" with blank minimum and maximum, which setValues leaves without arrows.
		if (minMax != null && minMax.get(2) > 0) {
			setValues(R.id.txt_avg_glucose, R.id.txt_min_glucose, R.id.txt_max_glucose,
					mApp.getGlucoseStrFormat(minMax.get(2)) + " " + mConfig._s_glucose_unit,
					mApp.getGlucoseStrFormat(minMax.get(0)), mApp.getGlucoseStrFormat(minMax.get(1)));
		} else {
			setValues(R.id.txt_avg_glucose, R.id.txt_min_glucose, R.id.txt_max_glucose, "-", "", "");
		}

		ArrayList<Double> ketone = new ArrayList<Double>();
		for (GlucoseData data : mDb.queryKetoneWithoutHilow(period))
			ketone.add(data._ketone_data);
		showStatistics(R.id.layout_ketone_avg, R.id.txt_avg_ketone, R.id.txt_min_ketone, R.id.txt_max_ketone, ketone, " mmol/L");

		ArrayList<Double> gki = new ArrayList<Double>();
		ArrayList<GlucoseData> gkiList = mDb.queryGKIWithoutHilow(period);
		// GKI values are collected only when the PREF_IS_GKI_ON preference is true; otherwise the
		// empty list makes showStatistics hide the GKI block.
		if (gkiList != null && Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false)) {
			for (GlucoseData data : gkiList)
				gki.add(data._gki);
		}
		showStatistics(R.id.layout_gki_avg, R.id.txt_avg_gki, R.id.txt_min_gki, R.id.txt_max_gki, gki, "");
	}

	/**
	 * Hides the block when there are no values; otherwise shows average, minimum and maximum to
	 * one decimal. Example: 1.2, 0.8 and 1.6 sum to 3.6, giving "1.2 mmol/L", "↓ 0.8" and "↑ 1.6".
	 */
	private void showStatistics(int layoutId, int avgId, int minId, int maxId, ArrayList<Double> values, String unit) {
		mLayout.findViewById(layoutId).setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
		if (values.isEmpty()) return;
		// max starts at 0, so the maximum shown is never below 0.
		double sum = 0, min = Double.MAX_VALUE, max = 0;
		for (double v : values) {
			sum += v;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		setValues(avgId, minId, maxId, String.format("%.1f", sum / values.size()) + unit,
				String.format("%.1f", min), String.format("%.1f", max));
	}

	/**
	 * An empty minimum or maximum string clears that view; a non-empty one is prefixed with a down
	 * or up arrow.
	 */
	private void setValues(int avgId, int minId, int maxId, String avg, String min, String max) {
		((TextView) mLayout.findViewById(avgId)).setText(avg);
		((TextView) mLayout.findViewById(minId)).setText(min.length() > 0 ? "\u2193 " + min : "");
		((TextView) mLayout.findViewById(maxId)).setText(max.length() > 0 ? "\u2191 " + max : "");
	}

	/** 기간 혈당 그래프 (mmol/L) 와 목표 범위 */
	private void showChart(String[] period, long from) {
		LinearLayout chart = (LinearLayout) mLayout.findViewById(R.id.layout_chart);
		// The old chart is removed first, so a period with no data leaves the area empty.
		chart.removeAllViews();
		ArrayList<GlucoseData> list = mDb.queryWithoutHilow(period, mConfig._glucose_unit);
		if (list == null || list.isEmpty()) return;

		long to = System.currentTimeMillis();
		TimeSeries glucose = new TimeSeries("LINE_GLUCOSE");
		double min = Double.MAX_VALUE, max = 0;
		for (GlucoseData data : list) {
			// _createdate is multiplied by 1000 to give milliseconds, the same unit as from and to
			// on the x axis.
			glucose.add(data._createdate * 1000, data._glucose_data);
			min = Math.min(min, data._glucose_data);
			max = Math.max(max, data._glucose_data);
		}
		TimeSeries targetL = new TimeSeries("LINE_TARGET_L");
		TimeSeries targetH = new TimeSeries("LINE_TARGET_H");
		// Each target line is a flat segment at its configured value from the period start to now.
		targetL.add(from, mConfig.getSummaryTargetL());
		targetL.add(to, mConfig.getSummaryTargetL());
		targetH.add(from, mConfig.getSummaryTargetH());
		targetH.add(to, mConfig.getSummaryTargetH());

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// colors[i] is applied to series[i], so these two arrays must keep the same order:
		// glucose, low target, high target.
		int[] colors = { Color.rgb(10, 125, 194), Color.rgb(120, 190, 90), Color.rgb(230, 90, 60) };
		TimeSeries[] series = { glucose, targetL, targetH };
		for (int i = 0; i < series.length; i++) {
			dataset.addSeries(series[i]);
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setLineWidth((float) mActivity.getFontScale() * 2);
			renderer.addSeriesRenderer(r);
		}
		renderer.setXAxisMin(from);
		renderer.setXAxisMax(to);
		// The y range comes from the app helpers given the lowest and highest glucose in the
		// period.
		renderer.setYAxisMin(mApp.getSummaryMinYRange(min));
		renderer.setYAxisMax(mApp.getSummaryMaxYRange(max));
		renderer.setShowLegend(false);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.setLabelsTextSize((float) mActivity.getFontScale() * 10);
		// Margins scale with the font scale; at scale 1.0 the margin is 10 and the left margin is
		// 30, which leaves room for the y labels.
		int margin = (int) (mActivity.getFontScale() * 10);
		renderer.setMargins(new int[] { margin, margin * 3, margin, margin });
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		// One "Line" type per series, in the same order as the dataset.
		chart.addView(ChartFactory.getCombinedXYChartView(mActivity, dataset, renderer, new String[] { "Line", "Line", "Line" }));
	}
}
