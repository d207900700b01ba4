/*
 * Draws a two-axis scatter chart for the chosen period. Glucose readings go on scale 0, and the
 * records of the selected tab (insulin, carbohydrate or exercise) go on scale 1. The flow is
 * onCreateView, then initView, then resetPeriod(1), then display. display reads the selected tab
 * and queries the database. It then computes both ranges before calling initChart, setGlucoseData,
 * setSubData and displayChart, in that order, because initChart replaces the renderer and dataset
 * that the later calls fill. Tab clicks, period changes and Refresh all run display again, which
 * rebuilds the whole chart from fromto, the tab state and the fields derived from them.
 */
package air.SmartLog.android.report;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
import air.SmartLog.android.datatypes.GlucoseDataEx;
import air.SmartLog.android.datatypes.UNIT;
import air.SmartLog.android.dialog.DialogGlucoseValue;
import air.SmartLog.android.dialog.DialogSelectDate;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Mixed graph: glucose (left axis) beside insulin, carbohydrate or exercise (right axis)
 */
public class ReportMixedFragment extends BaseContainerFragment implements View.OnClickListener
{
	private DBProc mDb;
	private ArrayList<GlucoseData> glucose_data = null;
	private ArrayList<GlucoseDataEx> sub_data = null;

	private ArrayAdapter period_adapter = null;
	private LinearLayout mLayoutTitle;
	private LinearLayout mLayoutChart;
	private GraphicalView mChartView;
	/**
	 * Each tab's index is the case number used in display, the colour index in setSubData and the
	 * index passed around as the sub-series kind.
	 */
	private TextView[] tabs = new TextView[3]; // Insulin, Carb, Exercise
	private TextView mTxtPeriod;
	private TextView mTxtUnit;

	/**
	 * Holds {minX, maxX, minY, maxY} for scale 0, with X in Unix seconds, which is the form
	 * setRange takes.
	 */
	private double[] range = new double[4];
	/**
	 * Holds the same layout for scale 1. Its X bounds are copied from range, so both series share
	 * one time axis.
	 */
	private double[] range_sub = new double[4];

	private XYMultipleSeriesRenderer mRenderer;
	private XYMultipleSeriesDataset mDataset;

	/**
	 * Holds the 'yyyy-MM-dd' start and end days, both inclusive. Both are null until the first
	 * resetPeriod, which is why resetPeriod checks them for null before opening the date dialog.
	 */
	private String[] fromto = new String[2];
	/**
	 * Set by display for the selected tab and read by the unit label and by the point dialog.
	 */
	private String mSubUnit;

	public ReportMixedFragment()
	{
		;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_report_mixed, container, false);
		// Returning true consumes every touch on the background, so taps do not pass through to
		// views beneath this fragment.
		layout.setOnTouchListener (new View.OnTouchListener ()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		mDb = mApp.getDatabase();

		initView(layout);

		period_adapter = ArrayAdapter.createFromResource(mActivity, R.array.array_period, R.layout.simple_select_item);

		// Index 1 maps to PERIODS[1] = 6, which gives the last 7 days including today. resetPeriod
		// calls display, so initView must already have run.
		resetPeriod(1);

		return layout;
	}

	private void initView(LinearLayout layout)
	{
		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		mLayoutTitle = (LinearLayout)layout.findViewById(R.id.layout_title);

		mTxtPeriod = (TextView)layout.findViewById(R.id.txt_period);
		mTxtPeriod.setOnClickListener(this);

		mTxtUnit = (TextView)layout.findViewById(R.id.txt_unit_graph);
		mLayoutChart = (LinearLayout)layout.findViewById(R.id.layout_chart);

		this.tabs[0] = (TextView)layout.findViewById(R.id.layout_insulin);
		this.tabs[1] = (TextView)layout.findViewById(R.id.layout_carb);
		this.tabs[2] = (TextView)layout.findViewById(R.id.layout_exersize);
		for(int i=0; i < 3; i++)
		{
			this.tabs[i].setOnClickListener(this);
		}
	}

	private void display()
	{
		Util.log("Period : " + this.fromto[0] + " ~ " + this.fromto[1]);

		// The tabs' selected flags are the only record of which sub-series to show. When none is
		// selected, as on first display, insulin is chosen.
		int index = -1;
		for(int i=0; i < 3; i++)
		{
			if(tabs[i].isSelected() == true)
			{
				index = i;
				break;
			}
		}
		if(index < 0)
		{
			tabs[0].setSelected(true);
			index = 0;
		}

		// X runs from 00:00 of the first day to 00:00 of the day after the last day, so the whole
		// last day is included.
		this.range[0] = Util.getAddMillis(fromto[0], 0, 0);
		this.range[1] = Util.getAddMillis(fromto[1], 1, 0);
		this.range_sub[0] = this.range[0];
		this.range_sub[1] = this.range[1];

		this.glucose_data = mDb.queryTrend(fromto, mConfig._glucose_unit);

		double max = 0;
		switch(index)
		{
			case 0:
			{
				this.sub_data = mDb.queryInsulin(fromto);
				max = mDb.queryMaxInsulin(fromto);
				mSubUnit = mActivity.getResources().getString(R.string.UNIT_UNIT);
			}break;
			case 1:
			{
				this.sub_data = mDb.queryCarb(fromto);
				max = mDb.queryMaxCarb(fromto);
				mSubUnit = mActivity.getResources().getString(R.string.UNIT_GRAM);
			}break;
			case 2:
			{
				this.sub_data = mDb.queryExercise(fromto);
				max = mDb.queryMaxExercise(fromto);
				mSubUnit = mActivity.getResources().getString(R.string.UNIT_MINUTES);
			}break;
		}
		if(index == 0 && sub_data != null)
		{
			// both insulins are shown as one dose; queryMaxInsulin looks at the first only
			for(GlucoseDataEx d : sub_data)
			{
				max = Math.max(max, d._insulin1_amount + d._insulin2_amount);
			}
		}

		// The top starts at the upper target so the target level stays inside the chart, and 20%
		// headroom is added. For example, a target of 180 with readings of at most 150 gives a top
		// of 216, while a highest reading of 250 gives 300.
		double maxGlucose = mConfig.getTargetH();
		for(GlucoseData gd : glucose_data)
		{
			maxGlucose = Math.max(maxGlucose, gd._glucose_data);
		}
		this.range[2] = 0;
		this.range[3] = Math.ceil(maxGlucose * 1.2);
		this.range_sub[2] = 0;
		// The fallback of 10 keeps the right axis from collapsing to zero height when there are no
		// records or all are 0. For example, a max of 8.5 gives ceil(10.2) = 11.
		this.range_sub[3] = max > 0 ? Math.ceil(max * 1.2) : 10;

		mTxtUnit.setText("(" + mConfig._s_glucose_unit + " / " + mSubUnit + ")");

		initChart();

		setGlucoseData();
		// For an empty sub-series nothing is added, so the dataset holds glucose only;
		// displayChart sizes its type list from the series count.
		if(sub_data != null && sub_data.size() > 0)
		{
			setSubData(index);
		}

		displayChart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// In landscape the title bar is hidden to leave room for the chart, and the activity's
		// menu is given the same visibility.
		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mLayoutTitle.setVisibility(View.GONE);
		}
		else
		{
			mLayoutTitle.setVisibility(View.VISIBLE);
		}
		mActivity.setMenuVisibility(mLayoutTitle.getVisibility());
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.btn_back:
			{
				backFragment();
			}break;
			case R.id.layout_insulin:
			case R.id.layout_carb:
			case R.id.layout_exersize:
			{
				for(int i=0; i < 3; i++)
				{
					// Exactly the tapped tab ends up selected, because display picks the first
					// selected tab it finds.
					tabs[i].setSelected(tabs[i].getId() == view.getId());
				}
				display();
			}break;
			case R.id.txt_period:
			{
				AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setAdapter(period_adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// which is the position in the list of R.array.array_period, and
							// resetPeriod decides what each position means.
							resetPeriod(which);
							dialog.dismiss();
						}
					}).create();
				dlg.show();
			}break;
		}
	}

	@Override
	protected void Refresh()
	{
		super.Refresh();
		display();
	}

	private void resetPeriod(int index)
	{
		mTxtPeriod.setText(period_adapter.getItem(index).toString());
		mTxtPeriod.setTag(index);

		// Each entry is a number of days back from today: 0 is today only, 6 is 7 days, 13 is 14,
		// 29 is 30 and 89 is 90. Positions 0 to 4 use this table directly, and any later position
		// opens the date dialog.
		final int[] PERIODS = new int[]{ 0, 6, 13, 29, 89 };
		if(index < 5)
		{
			this.fromto = new String[]{
				Util.getAddDate(-PERIODS[index]),
				Util.getAddDate(0),
			};
			display();
			return;
		}

		// The dialog starts at the current period or, before any period exists, at the last seven
		// days (today-6 to today), in seconds.
		long date1 = this.fromto[0] != null ? Util.getTimeMillis(this.fromto[0]) : Util.getAddMillis(-6, 0);
		long date2 = this.fromto[1] != null ? Util.getTimeMillis(this.fromto[1]) : Util.getAddMillis(0, 0);

		DialogSelectDate dlg = DialogSelectDate.newInstance(date1, date2);
		dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener(){
			@Override
			public void onDialogFinish(BaseDialog dialog, Object arg)
			{
				dialog.dismiss();

				Long[] dates = (Long[]) arg;
				// A null result or one without exactly two dates leaves fromto and the chart as
				// they were.
				if(dates != null && dates.length == 2)
				{
					fromto = new String[]{
						Util.getDate(dates[0]),
						Util.getDate(dates[1]),
					};
					display();
				}
			}
		});
		dlg.show(mActivity.getFragmentManager(), "dialog");
	}

	private void initChart()
	{
		// Two scales are used: scale 0 is aligned left and scale 1 right, matching the series
		// numbers given in setGlucoseData and setSubData.
		mRenderer = new XYMultipleSeriesRenderer(2);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		// The side margins are 50 because both sides carry Y labels, and all margins scale with
		// the font.
		mRenderer.setMargins(new int[] { (int)(10*mActivity.getFontScale()), (int)(50*mActivity.getFontScale()), (int)(10*mActivity.getFontScale()), (int)(50*mActivity.getFontScale()) });
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.setShowAxes(true);
		mRenderer.setShowLabels(true);
		mRenderer.setLabelsTextSize((int)(mActivity.getFontScale()*22));
		mRenderer.setYLabels(8);
		mRenderer.setXLabelsPadding((int)(mActivity.getFontScale()*6));
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsPadding((int)(mActivity.getFontScale()*6));
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setYLabelsColor(1, Color.BLACK);
		mRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
		mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
		mRenderer.setShowLegend(false);
		mRenderer.setShowGridX(true);
		mRenderer.setShowGridY(false);
		mRenderer.setPointSize((int)(mActivity.getFontScale()*12));
		mRenderer.setAxisTitleTextSize((int)(mActivity.getFontScale()*22));
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setClickEnabled(true);

		// This must follow the range computation in display, because it takes the arrays as they
		// stand at this point.
		mRenderer.setRange(range, 0);
		mRenderer.setRange(range_sub, 1);

		mDataset = new XYMultipleSeriesDataset();
	}

	private void setGlucoseData()
	{
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(mActivity.getResources().getColor(R.color.blue));
		r.setFillPoints(true);
		r.setPointStyle(PointStyle.CIRCLE);
		mRenderer.addSeriesRenderer(r);

		// The title "GLUCOSE" is how the click handler tells the glucose series from the sub
		// series.
		XYSeries series = new XYSeries("GLUCOSE", 0);
		for(GlucoseData gd : glucose_data)
		{
			// X is _createdate, in the same Unix seconds as range and as the labels in
			// replaceXLabels.
			series.add(gd._createdate, gd._glucose_data);
		}
		mDataset.addSeries(series);
	}

	private void setSubData(int index)
	{
		// The colours are indexed by tab, in the order insulin, carbohydrate, exercise.
		int[] colors = new int[]{
			mActivity.getResources().getColor(R.color.chart_line_ketone),
			mActivity.getResources().getColor(R.color.low_line),
			mActivity.getResources().getColor(R.color.chart_line_gki),
		};
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(colors[index]);
		r.setFillPoints(true);
		r.setPointStyle(PointStyle.CIRCLE);
		mRenderer.addSeriesRenderer(r);

		XYSeries series = new XYSeries("SUB", 1);
		for(GlucoseDataEx d : sub_data)
		{
			if(index == 0)
			{
				// The point is the sum of both insulins, matching the maximum computed for the
				// right axis in display.
				series.add(d._createdate, d._insulin1_amount + d._insulin2_amount);
			}
			else if(index == 1)
			{
				series.add(d._createdate, d._carb);
			}
			else
			{
				series.add(d._createdate, d._exercise_time);
			}
		}
		mDataset.addSeries(series);
	}

	private void displayChart()
	{
		replaceXLabels();
		mRenderer.setXTitle(mActivity.getResources().getString(R.string.GRAPH_DATE));

		// The previous chart is removed first; otherwise every redraw would stack another chart in
		// the layout.
		if(mChartView != null)
		{
			mLayoutChart.removeAllViews();
		}

		// The combined chart needs one chart type per series, so the array length follows the one
		// or two series present.
		String[] types = new String[mDataset.getSeriesCount()];
		for(int i =0; i < types.length; i++)
		{
			types[i] = "Scatter";
		}
		mChartView = ChartFactory.getCombinedXYChartView(mActivity, mDataset, mRenderer, types);
		mChartView.setPadding(0, 0, 0, 0);
		mChartView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This is null when the tap hits no point, and then nothing is shown.
				SeriesSelection selection = mChartView.getCurrentSeriesAndPoint();
				if(selection == null)
				{
					return;
				}
				String time = Util.getDateTime(mActivity, (long)selection.getXValue());
				double value = selection.getValue();
				DialogGlucoseValue dlg;
				if(mDataset.getSeriesAt(selection.getSeriesIndex()).getTitle().equals("GLUCOSE"))
				{
					// mg/dL is shown as a whole number and the other unit with one decimal.
					String s = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ? Integer.toString((int)value) : String.format("%.1f", value);
					dlg = DialogGlucoseValue.newInstance(time, s, "G");
				}
				else
				{
					String name = null;
					// The dialog's name is the text of the selected tab.
					for(TextView tab : tabs)
					{
						if(tab.isSelected())
						{
							name = tab.getText().toString();
						}
					}
					// Whole values drop the decimals: 4.0 shows as "4" and 2.5 as "2.5", each
					// followed by mSubUnit.
					String s = (value == Math.floor(value) ? Integer.toString((int)value) : String.format("%.1f", value)) + " " + mSubUnit;
					dlg = DialogGlucoseValue.newInstance(name, time, s, "");
				}
				dlg.show(mActivity.getFragmentManager(), "glucose");
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 10, 0);
		// The chart is added anew on every display call, because the old view was removed above.
		mLayoutChart.addView(mChartView, params);
	}

	/**
	 * Replaces the automatic X labels with one 'MM/dd' label at noon, every interval days.
	 */
	private void replaceXLabels()
	{
		mRenderer.clearXTextLabels();

		int days = Util.daysBetween(fromto[0], fromto[1]);
		// This aims at about seven labels. A 7-day period gives days = 6, and 6/7 rounds to 1, so
		// every day is labelled. A 90-day period gives 89/7 = 12.7, which rounds to 13. Today only
		// gives 0, and the max keeps the step at 1.
		int interval = Math.max(1, Math.round(days / 7f));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)range[0] * 1000);
		// Noon places each label in the middle of its day rather than on the boundary between
		// days.
		cal.add(Calendar.HOUR_OF_DAY, 12);
		while(cal.getTimeInMillis() / 1000 < range[1])
		{
			long time = cal.getTimeInMillis() / 1000;
			mRenderer.addXTextLabel(time, Util.getDate(time, "MM/dd"));
			cal.add(Calendar.DATE, interval);
		}
		// A count of 0 turns off the numeric X labels, so only the text labels above are drawn.
		mRenderer.setXLabels(0);
	}
}
