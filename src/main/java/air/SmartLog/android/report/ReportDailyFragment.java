/*
 * Draws a glucose chart for a chosen date period, with each reading as a colored dot, averaged
 * readings as a line and three horizontal threshold lines. The period comes from a list dialog or
 * a custom date dialog, and the meal filter comes from four tabs. Both lead to display(), which
 * rebuilds the renderer and dataset from scratch, queries the database with the current date
 * strings and tab index, and swaps a new chart view into the layout. Series are added in a fixed
 * order: the limit lines, then the non-empty band dots, then the average line. Each series gets
 * its renderer at the same moment, so their indexes line up.
 */
package air.SmartLog.android.report;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.BaseDialog;
import air.SmartLog.android.R;
import air.SmartLog.android.database.DBProc;
import air.SmartLog.android.datatypes.GlucoseData;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class ReportDailyFragment extends BaseContainerFragment implements View.OnClickListener
{
	/**
	 * Database helper taken from the application in onCreateView; display() needs it before it can
	 * run.
	 */
	private DBProc mDb;
	/**
	 * Individual readings for the current period and tab, split into colored dot series by
	 * setScatterData.
	 */
	private ArrayList<GlucoseData> all_data = null;
	/**
	 * Averaged readings for the current period and tab, drawn as the connecting line by
	 * setDataLine.
	 */
	private ArrayList<GlucoseData> avg_data = null;
	
	/**
	 * Hours between x-axis text labels, either 1 or 2; replaceXLabels turns it into 25 or 13
	 * labels.
	 */
	private int mLabelInterval;
	
	private ArrayAdapter period_adapter = null;
	private LinearLayout mLayoutTitle;
	private LinearLayout mLayoutChart;
	private GraphicalView mChartView;
	/**
	 * Selection state lives on the views themselves; display() reads the first selected tab as the
	 * query index 0..3.
	 */
	private TextView[] tabs = new TextView[4]; // All, PreMeal, Postmeal, Fasting
	/**
	 * Divider i sits between tab i and tab i+1 and is selected whenever either neighbour is
	 * selected.
	 */
	private ImageView[] divider = new ImageView[3]; // 01, 02, 03
	private TextView mTxtPeriod;
	
	/**
	 * Holds x min, x max, y min and y max, in the four-value order the renderer's pan and zoom
	 * limits take. The x bounds are read with a factor of 1000 before going into a Calendar, so
	 * they are in seconds.
	 */
	private double[] range = new double[4];
	
	private XYMultipleSeriesRenderer mRenderer;
	private XYMultipleSeriesDataset mDataset;
	
	/**
	 * Start and end date strings of the current period, passed straight to the database queries.
	 */
	private String[] fromto = new String[2]; 
	
	public ReportDailyFragment()
	{
		;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_report_daily, container, false);
		// Returning true consumes every touch that reaches the root layout, so it is not passed on
		// to views beneath it.
		layout.setOnTouchListener (new View.OnTouchListener ()
	  	  {
	  	  public boolean onTouch(View v, MotionEvent event) 
		  	  {
		  		  return true;
		  	  }
	  	  }  
		);
		
		// The database must be assigned before resetPeriod, because resetPeriod ends in display(),
		// which queries it.
		mDb = mApp.getDatabase();
		
		initView(layout);
		
		period_adapter = ArrayAdapter.createFromResource(mActivity, R.array.array_period, R.layout.simple_select_item);
		
		// Index 1 maps to 6 days back, a seven-day span ending today; this also draws the first
		// chart.
		resetPeriod(1);
		
		return layout;
	}
	
	private void initView(LinearLayout layout)
	{
		layout.findViewById(R.id.btn_back).setOnClickListener(this);
		mLayoutTitle = (LinearLayout)layout.findViewById(R.id.layout_title);
		
		mTxtPeriod = (TextView)layout.findViewById(R.id.txt_period);
		mTxtPeriod.setOnClickListener(this);
		
		// The x range is set once here and reused by every rebuild, so pan and zoom always stop at
		// these bounds.
		this.range[0] = Util.getStartMillis();
		this.range[1] = Util.getEndMillis();
		
		mLayoutChart = (LinearLayout)layout.findViewById(R.id.layout_chart);

		this.tabs[0] = (TextView)layout.findViewById(R.id.btn_all);
		this.tabs[1] = (TextView)layout.findViewById(R.id.btn_pre);
		this.tabs[2] = (TextView)layout.findViewById(R.id.btn_post);
		this.tabs[3] = (TextView)layout.findViewById(R.id.btn_fasting);
		
		this.divider[0] = (ImageView)layout.findViewById(R.id.divider01);
		this.divider[1] = (ImageView)layout.findViewById(R.id.divider02);
		this.divider[2] = (ImageView)layout.findViewById(R.id.divider03);
		// Only tabs get click listeners; dividers just mirror tab selection through
		// changeContents.
		for(int i=0; i < 4; i++)
		{
			this.tabs[i].setOnClickListener(this);
		}
	}

	
	private void display()
	{
		Util.log("Period : " + this.fromto[0] + " ~ " + this.fromto[1]);
		
		// Picks the first selected tab. If none is selected, as on the first draw, it falls back
		// to tab 0 and selects its divider.
		int index = -1;
		for(int i=0; i < 4; i++)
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
			divider[0].setSelected(true);
			index = 0;
		}

		// Landscape has room for hourly labels; portrait labels every second hour.
		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mLabelInterval = 1;
		}
		else
		{
			mLabelInterval = 2;
		}
		
		// Order matters: initChart replaces the renderer and dataset, and the limit lines must go
		// in first. The chart click handler relies on them holding series indexes 0 to 2.
		initChart();
		
		setLimitLines();
		
		this.avg_data = mDb.queryAvgByTime(fromto, index, mConfig._glucose_unit);
		this.all_data = mDb.queryByTime(fromto, index, mConfig._glucose_unit);		
		
		// Both lists are also stored on the application object, so other code can read the same
		// data.
		mApp.setLineData(this.avg_data);
		mApp.setScatterData(this.all_data);	
				
		if(all_data != null && all_data.size() > 0)
		{
			setScatterData(getDataLine());
		}
		if(avg_data != null && avg_data.size() > 0)
		{
			setDataLine();
		}

		displayChart();
	}
	
	/**
	 * Builds a time series from the individual readings (all_data, not the averages).
	 * setScatterData only reads its points, so its title is not used.
	 */
	private TimeSeries getDataLine()
	{
		TimeSeries series = new TimeSeries("LINE");
		
		int i =0;
		for(i =0; i < all_data.size(); i++)
		{
			series.add(all_data.get(i)._createdate, all_data.get(i)._glucose_data);
		}
		
		return series;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Landscape hides the title bar and tells the activity to match its menu visibility to it.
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
			case R.id.btn_all:
			case R.id.btn_pre:
			case R.id.btn_post:
			case R.id.btn_fasting:
			{
				changeContents(view.getId());
			}break;
			case R.id.txt_period:
			{
				// A list dialog over the period adapter; the chosen row position becomes the
				// resetPeriod index.
				AlertDialog dlg = new AlertDialog.Builder(mActivity)
					.setAdapter(period_adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{		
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
	
	/**
	 * Maps a period list index to a date range and redraws. The tag keeps the chosen index on the
	 * period view.
	 */
	private void resetPeriod(int index)
	{
		mTxtPeriod.setText(period_adapter.getItem(index).toString());
		mTxtPeriod.setTag(index);
		
		
		// Days to go back from today for indexes 0 to 4. Index 3 gives 29, so fromto covers today
		// minus 29 days to today, thirty days in all.
		final int[] PERIODS = new int[]{ 0, 6, 13, 29, 89, 0 };
		int period = -1;
		
		switch(index)
		{
		case 0: case 1: case 2: case 3: case 4:
		{
			period = PERIODS[index];
		}break;
		// Custom range: period stays -1, so fromto is left as it was. The display() call below
		// redraws the old range at once, and the dialog later replaces it.
		case 5:
		{
			long date1 = 0;
			long date2 = 0;
			
			// Seeds the date dialog with the current range, or with six days back to today if none
			// is set. If parsing throws, a date stays 0.
			try
			{
				if(this.fromto[0] != null)
				{
					date1 = Util.getTimeMillis(this.fromto[0]);
				}
				else
				{
					date1 = Util.getAddMillis(-6, 0);
				}
				
				if(this.fromto[1] != null)
				{
					date2 = Util.getTimeMillis(this.fromto[1]);
				}
				else
				{
					date2 = Util.getAddMillis(0, 0);
				}
			}
			catch(Exception ex)
			{
				;
			}
			
			DialogSelectDate dlg = DialogSelectDate.newInstance(date1, date2);
			dlg.setOnFinishListener(new BaseDialog.OnDialogFinishListener(){
				@Override
				public void onDialogFinish(BaseDialog dialog, Object arg)
				{
					dialog.dismiss();
					
					// Only a two-element Long array counts as a choice; anything else closes the
					// dialog and leaves the range unchanged.
					Long[] dates = (arg != null ? (Long[])arg : null);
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
		}break;
		// Any index above 5 falls back to the seven-day span.
		default:
		{
			period = 6;
		}break;
		}
		
		if(period >= 0)
		{
			this.fromto = new String[]{
				Util.getAddDate(-period),
				Util.getAddDate(0),
			};
		}
		
		display();
	}
	
	private void changeContents(int id)
	{	
		// Tabs before the match are already deselected when display() runs, so its first-selected
		// scan finds the new tab even though later tabs are only cleared afterwards.
		for(int i =0; i < 4; i++)
		{
			if(id == tabs[i].getId())
			{
				tabs[i].setSelected(true);	
				// Selects the dividers on both sides of the chosen tab. Tab 1 selects dividers 0
				// and 1, and tab 3 selects only divider 2.
				if(i ==0)
				{
					divider[0].setSelected(true);
					divider[1].setSelected(false);
					divider[2].setSelected(false);
				}
				else if(i ==1)
				{
					divider[0].setSelected(true);
					divider[1].setSelected(true);
					divider[2].setSelected(false);
				}
				else if(i ==2)
				{
					divider[0].setSelected(false);
					divider[1].setSelected(true);
					divider[2].setSelected(true);
				}
				else if(i ==3)
				{
					divider[0].setSelected(false);
					divider[1].setSelected(false);
					divider[2].setSelected(true);
				}
				
				display();
			}
			else
			{
				tabs[i].setSelected(false);	
			}
		}	
	}
	
	private void displayChart()
	{
		// Labels are rebuilt first so the new chart starts with the interval chosen in display().
		replaceXLabels();
				
		mRenderer.setXTitle(mActivity.getResources().getString(R.string.GRAPH_TIME));
		mRenderer.setYTitle(mConfig._s_glucose_unit);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(15, 0, 15, 0);
		
		// Only the previous chart view is removed; a new GraphicalView is built each time, because
		// the renderer and dataset are new objects.
		if(mChartView != null)
		{
			mLayoutChart.removeAllViews();
		}
		
		int len = mDataset.getSeriesCount();
		
		// Chart types are matched to series by index. Series titled GLUCOSE* draw as scatter, and
		// the limit lines and LINE average draw as lines.
		String[] types = new String[len];
		for(int i =0; i < len; i++)
		{
			if(mDataset.getSeriesAt(i).getTitle().startsWith("GLUCOSE"))
			{
				types[i] = "Scatter";
			}
			else
			{
				types[i] = "Line";
			}
		}
		mChartView = ChartFactory.getCombinedXYChartView(mActivity, mDataset, mRenderer, types);		
		mChartView.setPadding(0, 0, 0, 0);
		mChartView.addZoomListener(new ZoomListener()
	    {
	      @Override
	      public void zoomApplied(ZoomEvent e)
	      {
	    	  // Visible x span converted from seconds to hours: a span of 36000 becomes 36000000 /
	    	  // 3600000 = 10.
	    	  long l = (long)(mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) * 1000 / (1000 * 60 * 60);
	        	
	        // Only zoom-in events switch the interval. Below 12 hours, 2-hour labels become
	        // hourly, and above 12 hours hourly labels go back to 2-hour.
	        if(e.isZoomIn() == true && mLabelInterval == 2 && l < 12)
	        {
	        	mLabelInterval = 1;
	        	replaceXLabels();
	        }
	        else if(e.isZoomIn() == true && mLabelInterval == 1 && l > 12)
	        {
	        	mLabelInterval = 2;
	        	replaceXLabels();
	        }
	      }
		
	      @Override
	      public void zoomReset()
	      {
	        // empty by default
	      }
	    }, true, true);
	
		
	    mChartView.setOnClickListener(new View.OnClickListener()
	    {
	      @Override
	      public void onClick(View v)
	      {
	        SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
	        // Series 0 to 2 are the limit lines, so clicks on them or on empty space show nothing.
	        if (seriesSelection == null || seriesSelection.getSeriesIndex() <= 2)
	        {
	          return;
	        }
	        else
	        {
	        	double date = seriesSelection.getXValue();
	        	double value = seriesSelection.getValue();
	        	
	        	String s = "";
	        	// mg/dL values are shown as whole numbers and mmol/L with one decimal, so 6.25
	        	// shows as 6.3 under the default locale.
	        	if(mConfig._glucose_unit==UNIT.GLUCOSE.MGDL)
	        	{
	        		s = Integer.toString((int)value);
	        	}
	        	else
	        	{
	        		s = String.format("%.1f", value);
	        	}
	        	        	
	        	DialogGlucoseValue dlg = DialogGlucoseValue.newInstance(Util.getTime(mActivity, (long)date), s, "G");
				dlg.show(mActivity.getFragmentManager(), "glucose");	        	
	        }
	      }
	    });

		mChartView.repaint();
		mLayoutChart.addView(mChartView, params);
	}
	
	private void initChart()
	{	
		// A fresh renderer on every call, so series renderers from an earlier draw never stack up.
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setPanEnabled(true, false);
		mRenderer.setZoomEnabled(true, false);
		// Margins in top, left, bottom, right order, scaled by font size; the wide left margin
		// leaves room for the y labels.
		mRenderer.setMargins(new int[] { (int)(mActivity.getFontScale() * 10.0), (int)(mActivity.getFontScale() * 75.0), (int)(mActivity.getFontScale() * 20.0), (int)(mActivity.getFontScale() * 0.0) });
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.setShowAxes(true);
		mRenderer.setShowLabels(true);
		mRenderer.setLabelsTextSize((int)(mActivity.getFontScale() * 22)); // xy 축에 표시되는 값들의 크기
		mRenderer.setXLabels(12);
		mRenderer.setYLabels(9);
		mRenderer.setXLabelsPadding((int)(mActivity.getFontScale() * 6)); 
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsPadding((int)(mActivity.getFontScale() * 6));
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setShowLegend(false);
		mRenderer.setShowGridX(true);
		mRenderer.setShowGridY(false);
		mRenderer.setPointSize((int)(mActivity.getFontScale() * 12));
		mRenderer.setAxisTitleTextSize((int)(mActivity.getFontScale() * 22));
		mRenderer.setLabelsColor(Color.BLACK); // 좌,우측 값 표시되는 부분
		mRenderer.setClickEnabled(true);
		
		// The y axis is fixed at 0 to 36 for mmol/L and 0 to 650 otherwise, and pan and zoom
		// cannot move past it.
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL)
		{
			this.range[2] = 0.0;
			this.range[3] = 36.0;
		}
		else
		{
			this.range[2] = 0.0;
			this.range[3] = 650.0;
		}
		mRenderer.setXAxisMin(this.range[0]);
		mRenderer.setXAxisMax(this.range[1]);
		mRenderer.setYAxisMin(this.range[2]);
		mRenderer.setYAxisMax(this.range[3]);
				
		// Pan and zoom are enabled on x only, and both are limited to range.
		mRenderer.setPanLimits(this.range);
		mRenderer.setZoomLimits(this.range);
				
		mDataset = new XYMultipleSeriesDataset();
	}
	
	/**
	 * Adds three flat lines at the high target, the low target and the low glucose level, each cut
	 * to one decimal.
	 */
	public void setLimitLines()
	{
		String[] seriesTitle = {"LIMIT1", "LIMIT2", "LIMIT3"};

		XYMultipleSeriesDataset dataset = mDataset;
		XYMultipleSeriesRenderer renderer = mRenderer;

		List<Double> list = new ArrayList<Double>();
		// Truncates rather than rounds: 7.86 becomes 78 after scaling, then 7.8.
		list.add((int)(mConfig.getTargetH()*10)/10.0);
		list.add((int)(mConfig.getTargetL()*10)/10.0);
		list.add((int)(mConfig.getGlucoseL()*10)/10.0);
		
		int[] colors = new int[]{
			mActivity.getResources().getColor(R.color.exceed_line),
			mActivity.getResources().getColor(R.color.low_line),
			mActivity.getResources().getColor(R.color.under_line),
		};
		
		int length = colors.length;
		XYSeriesRenderer xyRenderer;

		for (int i = 0; i < length; i++)
		{
			xyRenderer = new XYSeriesRenderer();
			xyRenderer.setColor(colors[i]);
			xyRenderer.setLineWidth(2 * (float)mActivity.getFontScale());
			renderer.addSeriesRenderer(xyRenderer);
			
			XYSeries series = new XYSeries(seriesTitle[i], 0);
			dataset.addSeries(series);
		}

		Calendar cal = Calendar.getInstance();
		// The range start in seconds is scaled to milliseconds for the Calendar, and points are
		// stored back in seconds.
		cal.setTimeInMillis((long)range[0] * 1000);
		
		// 53 points at 30-minute steps span 26 hours from the range start, wide enough to cross
		// the whole axis.
		for(int i=0; i <= 52; i++)
		{
			dataset.getSeriesAt(0).add(cal.getTimeInMillis() / 1000, list.get(0)); 
			dataset.getSeriesAt(1).add(cal.getTimeInMillis() / 1000, list.get(1)); 
			dataset.getSeriesAt(2).add(cal.getTimeInMillis() / 1000, list.get(2));
			cal.add(Calendar.MINUTE, 30);
		}
	}

	
	/**
	 * Adds the average line last, after the scatter series, in blue with filled circle markers.
	 */
	private void setDataLine()
	{
		XYMultipleSeriesDataset dataset = mDataset;
		XYMultipleSeriesRenderer renderer = mRenderer;

		int color = mActivity.getResources().getColor(R.color.blue);
		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setColor(color);
		r.setLineWidth(3 * (float)mActivity.getFontScale());
		r.setFillPoints(true);
		r.setPointStyle(PointStyle.CIRCLE);
		renderer.addSeriesRenderer(r);

		XYSeries series = new XYSeries("LINE", 0);

		for(int i=0; i < avg_data.size(); i++)
		{
			series.add(avg_data.get(i)._createdate, avg_data.get(i)._glucose_data);
		}
		dataset.addSeries(series);
	}	

	/**
	 * Splits points into four bands. With low 70, target low 80 and target high 180: 65 goes to
	 * band 0, 75 to band 1, 120 to band 2 and 200 to band 3.
	 */
	public void setScatterData(TimeSeries t)
	{
		String[] seriesTitle = {"GLUCOSE1", "GLUCOSE2", "GLUCOSE3", "GLUCOSE4"};

		XYMultipleSeriesDataset dataset = mDataset;
		XYMultipleSeriesRenderer renderer = mRenderer;

		List<List<Double>> lvlX = new ArrayList<List<Double>>();
		List<List<Double>> lvlY = new ArrayList<List<Double>>();
		
		lvlX.add(new ArrayList<Double>());
		lvlX.add(new ArrayList<Double>());
		lvlX.add(new ArrayList<Double>());
		lvlX.add(new ArrayList<Double>());
		lvlY.add(new ArrayList<Double>());
		lvlY.add(new ArrayList<Double>());
		lvlY.add(new ArrayList<Double>());
		lvlY.add(new ArrayList<Double>());

		for (int i = 0; i < t.getItemCount(); i++)
		{
			if(t.getY(i) < mConfig.getGlucoseL())
			{
				lvlX.get(0).add(t.getX(i));
				lvlY.get(0).add(t.getY(i));
			}
			else if(t.getY(i) >= mConfig.getGlucoseL() && t.getY(i) <= mConfig.getTargetL())
			{
				lvlX.get(1).add(t.getX(i));
				lvlY.get(1).add(t.getY(i));
			}
			else if(t.getY(i) > mConfig.getTargetL() && t.getY(i) <= mConfig.getTargetH())
			{
				lvlX.get(2).add(t.getX(i));
				lvlY.get(2).add(t.getY(i));
			}
			else
			{
				lvlX.get(3).add(t.getX(i));
				lvlY.get(3).add(t.getY(i));
			}
		}

		int[] colors = new int[]{
			mActivity.getResources().getColor(R.color.under_spot),
			mActivity.getResources().getColor(R.color.low_spot),
			mActivity.getResources().getColor(R.color.inbounds_spot),
			mActivity.getResources().getColor(R.color.exceed_spot),
		};

		int length = colors.length;

		for (int i = 0; i < length; i++)
		{
			// Empty bands get no series and no renderer, so series indexes after the limit lines
			// change with the data.
			if (lvlY.get(i).size() > 0)
			{
				XYSeriesRenderer r = new XYSeriesRenderer();
				r.setColor(colors[i]);
				r.setFillPoints(true);
				r.setPointStyle(PointStyle.CIRCLE);
				renderer.addSeriesRenderer(r);

				XYSeries series = new XYSeries(seriesTitle[i], 0);

				List<Double> x = lvlX.get(i);
				List<Double> y = lvlY.get(i);
				
				for (int k = 0; k < x.size(); k++)
				{
					series.add(x.get(k), y.get(k));
				}
				// Turning off numeric x labels leaves only the text labels from replaceXLabels.
				renderer.setXLabels(0);
				dataset.addSeries(series);
			}
		}
	}		
		
	
	/**
	 * Replaces the x-axis text labels with hour numbers for the current interval.
	 */
	private void replaceXLabels()
	{
		mRenderer.clearXTextLabels();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)range[0] * 1000);

		// first label one hour after the start of the range
		cal.add(Calendar.HOUR_OF_DAY, 1);
		
		// Labels are numbered i times the interval. With interval 2 they read 0, 2 … 24 at start
		// plus 1 hour, 3 hours and so on up to 25 hours.
		int repeat = mLabelInterval == 1 ? 24 : 12; 
		for(int i=0; i <= repeat; i++)
		{
			mRenderer.addXTextLabel(cal.getTimeInMillis() / 1000,  Integer.toString(i * mLabelInterval));
			cal.add(Calendar.HOUR_OF_DAY, mLabelInterval);
		}
		
		mRenderer.setXLabels(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Keeps the title bar and label interval in step with rotation, then rebuilds the labels
		// on the existing renderer.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mLayoutTitle.setVisibility(View.VISIBLE);
			mLabelInterval = 2;
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mLabelInterval = 1;
			mLayoutTitle.setVisibility(View.GONE);
		}
		replaceXLabels();
	}
}
