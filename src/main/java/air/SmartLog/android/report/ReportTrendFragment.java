/*
 * Shows a trend report for a date window as two time charts (glucose with ketone, and weight with
 * an optional GKI series), a statistics panel and a share tab. The share tab renders an off-screen
 * copy of the report to a PNG and sends it through a send intent. Every change of window (period
 * list, custom date dialog, swipe on a chart) rewrites the shared fromto pair, then runs setRanges
 * and display; a pinch zoom only rewrites fromto and the labels. display re-queries the database,
 * sizes the y axes, fills the statistics arrays, and rebuilds both chart renderers and datasets
 * from scratch, adding limit lines before measured series.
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
import air.SmartLog.android.dialog.DialogYesNo;
import air.SmartLog.android.more.UserinfoFragment;
import air.SmartLog.android.util.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * Every clickable view set up in initView uses this fragment as its listener, so onClick tells
 * them apart by view id alone.
 */
public class ReportTrendFragment extends BaseContainerFragment implements View.OnClickListener {
	/**
	 * Its item positions are the indexes resetPeriod turns into a day count, so the order of the
	 * array_period resource must match that switch: 0 to 4 are fixed spans, 5 is custom.
	 */
	private ArrayAdapter period_adapter = null;
	
	private LinearLayout mLayoutTitle;
	private TextView mTxtPeriod;
	/**
	 * Parallel to tabs: changeContents shows contents[i] when tabs[i] is picked, so both arrays
	 * must keep the order set in initView.
	 */
	private View[] contents = new View[4];
	private TextView[] tabs = new TextView[4];
	
	private TextView mTxtFamilyname, mTxtName, mTxtBirth, mTxtGender;
	
	private GraphicalView mScreenshotChartView;
	private LinearLayout mLayoutScreenshotChartGK, mLayoutScreenshotChartGW;
	private TextView mTxtScreenshotPeriod, mTxtScreenshotName, mTxtScreenshotBirthday, mTxtScreenshotGender;
	private LinearLayout mLayoutScreenshotStatisticsGlucose, mLayoutScreenshotStatisticsKetone, mLayoutScreenshotStatisticsGKI;
	private TextView mTxtAvgGlucose, mTxtDeviationGlucose, mTxtPremealCount, mTxtPostmealCount,
					 mTxtOverallCount, mTxtPreMeal, mTxtPostMeal, mTxtMeasurementCountGlucose,
					 mTxtAvgKetone, mTxtDeviationKetone, mTxtMeasurementCountKetone,
					 mTxtAvgGKI, mTxtDeviationGKI;
	private TextView[] mTxtTotCount = new TextView[4];
	private TextView[] mTxtTotProbability = new TextView[4];
	private TextView[] mTxtPreCount = new TextView[4];
	private TextView[] mTxtPreProbability = new TextView[4];
	private TextView[] mTxtPostCount = new TextView[4];
	private TextView[] mTxtPostProbability = new TextView[4];
	private double[] glucose_data = new double[4];	//	AVG, DEVI, PREMEAL, POSTMEAL
	/**
	 * Counts per glucose band, indexed 0 for below getGlucoseL, 1 for up to getTargetL, 2 for
	 * within target, 3 for above; tot_count is the sum of the pre, post and etc counts for each
	 * band.
	 */
	private int[] tot_count = new int[4];
	/**
	 * Percentages from 0 to 100 of the readings in the matching group; calculateData leaves them
	 * at 0 when the group is empty.
	 */
	private double[] tot_probability = new double[4];
	private int[] pre_count = new int[4];
	private double[] pre_probability = new double[4];
	private int[] post_count = new int[4];
	private double[] post_probability = new double[4];
	private int[] etc_count = new int[4];
	/**
	 * Start and end of the window as yyyy-MM-dd strings, both days included; compareTo orders them
	 * by date because every field has a fixed width.
	 */
	private String[] fromto = new String[2];
	private ImageView mImgStatisticsMoreArrow;
	private RelativeLayout mLayoutStatisticsMore;
	private LinearLayout mLayoutStatisticsMoreView;
	
	private DBProc mDb;
	
	private TextView mTxtAvgKetoneScreenshot;
	private TextView mTxtDeviationKetoneScreenshot;
	private TextView mTxtMeasurementCountKetoneScreenshot;
	
	private LinearLayout mLayoutGK, mLayoutGW;
	private View mViewScreenshot;
	private LinearLayout.LayoutParams mContentsParams;
	/**
	 * Results of the last display query; gki_data is only queried when GKI mode is on and
	 * otherwise stays null.
	 */
	private ArrayList<GlucoseData> graph_data, ketone_data;
	private ArrayList<GlucoseData> gki_data;
	private ArrayList<GlucoseDataEx> weight_data;
	private XYMultipleSeriesRenderer mRendererGK, mRendererGW;
	private XYMultipleSeriesDataset mDatasetGK, mDatasetGW;
	private GraphicalView mChartViewGK, mChartViewGW;
	private TextView mTxtAvgGlucoseScreenshot, mTxtDeviationGlucoseScreenshot, mTxtPremealCountScreenshot, mTxtPostmealCountScreenshot, 
					 mTxtOverallCountScreenshot, mTxtPreMealScreenshot, mTxtPostMealScreenshot, mTxtMeasurementCountGlucoseScreenshot,
			mTxtAvgGKIScreenshot, mTxtDeviationGKIScreenshot
					 ;
	private TextView[] mTxtTotCountScreenshot = new TextView[4];
	private TextView[] mTxtTotProbabilityScreenshot = new TextView[4];
	private TextView[] mTxtPreCountScreenshot = new TextView[4];
	private TextView[] mTxtPreProbabilityScreenshot = new TextView[4];
	private TextView[] mTxtPostCountScreenshot = new TextView[4];
	private TextView[] mTxtPostProbabilityScreenshot = new TextView[4];
	/**
	 * Set by display from fromto; the window covers daysPeriod + 1 days, which the per-day counts
	 * and the fling arithmetic both assume.
	 */
	private int daysPeriod;
	/**
	 * Each range array holds x min, x max, y min, y max in the order achartengine reads in
	 * setRange, setPanLimits and setZoomLimits; x values are seconds, as the multiplications by
	 * 1000 for Calendar show.
	 */
	private double[] range_glucose = new double[4];
	private double[] range_ketone = new double[4];
	private double[] range_gki = new double[4];

	private double[] range_weight = new double[4];
	/**
	 * One-shot switch for resetPeriod(5): callers set it false to relabel the period as custom
	 * without opening the date dialog, and resetPeriod sets it back to true.
	 */
	private boolean initDateSelector = true;
	/**
	 * Days between x labels; written by replaceXLabelsGK and replaceXLabelsGW and compared by the
	 * zoom listeners to decide whether to relabel.
	 */
	private int mLabelInterval = 0;
	/**
	 * Static, so every instance shares it; each onCreateView recomputes it from the current
	 * display density.
	 */
	private static int REL_SWIPE_MIN_DISTANCE;
	/**
	 * Read once in onCreateView; it decides the GW chart layout, the GKI statistics, and whether
	 * gki_data is queried at all.
	 */
	private boolean mIsGKIOn;
	/**
	 * Touch start and end points shared by the touch listeners of both charts; only the x values
	 * decide a swipe.
	 */
	float x1,x2;
	float y1,y2;
	/**
	 * 0 while a single finger is down; any second pointer makes it non-zero, so a pinch is never
	 * taken for a swipe.
	 */
	int touchState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached yet; the fragment's container attaches the returned view.
		LinearLayout llWrapper = (LinearLayout)inflater.inflate(R.layout.fragment_report_trend, container, false);

		// Swallows touches that no child handles so they don't reach views beneath this fragment.
		llWrapper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		
		// Converts 120 dp to pixels with rounding; at 480 dpi it gives 120 × 3 + 0.5, so 360 px.
		REL_SWIPE_MIN_DISTANCE = (int)(120.0f * getResources().getDisplayMetrics().densityDpi / 160.0f + 0.5);

		mDb = mApp.getDatabase();
		// Earliest and latest record dates, used only by the fling methods; they are loaded here
		// once and nothing in this class reloads them.
		firstAndLast = mDb.queryFirstLast();

		// GKI mode is fixed for the life of this view, so initView and the chart setup can branch
		// on it once.
		mIsGKIOn = Util.getPreferenceBool(mActivity, "PREF_IS_GKI_ON", false);
		
		// Starts on the last seven days, today included, matching period index 1 which resetPeriod
		// applies below.
		fromto = new String[] {Util.getAddDate(-6), Util.getAddDate(0)};
		setRanges();

		// These y limits are defaults: display always replaces the glucose maximum, replaces the
		// weight and GKI maxima only when a reading or target is above 0, and never changes the
		// ketone maximum of 8.7.
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL){
			range_glucose[2] = 0;
			range_glucose[3] = 36;
		}else{
			range_glucose[2] = 0;
			range_glucose[3] = 330;
		}
		range_ketone[2] = 0;
		range_ketone[3] = 8.7;

		range_gki[2] = 0;
		range_gki[3] = 10.7;
		if(mConfig._weight_unit == UNIT.WEIGHT.KG){
			range_weight[2] = 0;
			range_weight[3] = 105;
		}else{
			range_weight[2] = 0;
			range_weight[3] = 255;
		}


		// Must run before resetPeriod, which writes to mTxtPeriod, and period_adapter must exist
		// before it, since resetPeriod reads its item text.
		initView(llWrapper);
		
		period_adapter = ArrayAdapter.createFromResource(mActivity, R.array.array_period, R.layout.simple_select_item);
		
		// Applies the seven-day period, which runs the first display and draws both charts.
		resetPeriod(1);
		setUserinfo();

		return llWrapper;
	}

	/** The time axes of both charts span the period fromto, half a day beyond each end. */
	private void setRanges() {
		// Only the x limits move with the window; the y limits in indexes 2 and 3 are kept and
		// adjusted by display.
		range_glucose[0] = Util.getAddMillis(fromto[0], 0, -12);
		range_glucose[1] = Util.getAddMillis(fromto[1], 1, 12);
		range_ketone[0] = Util.getAddMillis(fromto[0], 0, -12);
		range_ketone[1] = Util.getAddMillis(fromto[1], 1, 12);
		range_gki[0] = Util.getAddMillis(fromto[0], 0, -12);
		range_gki[1] = Util.getAddMillis(fromto[1], 1, 12);
		range_weight[0] = Util.getAddMillis(fromto[0], 0, -12);
		range_weight[1] = Util.getAddMillis(fromto[1], 1, 12);
	}

	/**
	 * Moves the window forward by its own length after a left swipe on the glucose and ketone
	 * chart, keeping daysPeriod unchanged.
	 */
	private void onNextFlingGK() {

		if(firstAndLast != null){
			if(firstAndLast[1] != null){
				// Stops when no record is newer than the current end date, so an empty future
				// window is never shown.
				if(firstAndLast[1].compareTo(fromto[1]) <= 0)return;
				// Stops with a toast when the next window would start after today.
				if(Util.getAddDate(fromto[1], 1).compareTo(Util.getToday("yyyy-MM-dd")) > 0){
					Util.showToast(mActivity, R.string.DataSaveSuccessPopup_12);
					
				}else{
					// New start is the day after the old end and the new end keeps the span; with
					// daysPeriod 6, days 1 to 7 become days 8 to 14.
					fromto[0] = Util.getAddDate(fromto[1], 1);
					fromto[1] = Util.getAddDate(fromto[0], daysPeriod);
					setRanges();
					display(true);
					// Clearing the flag makes resetPeriod(5) only relabel the period as custom
					// instead of opening the date dialog; display has already run.
					initDateSelector = false;
					
					resetPeriod(5);
				}
			}
		}
	}
	
	/**
	 * Moves the window back by its own length after a right swipe, as long as some record is not
	 * later than the current start date.
	 */
	private void onPrevFlingGK(){

		if(firstAndLast != null){
			if(firstAndLast[0] != null){
				// Leaves the window alone when the earliest record comes after the current start.
				if(firstAndLast[0].compareTo(fromto[0]) > 0)return;

				// The start steps back daysPeriod + 1 days so the new window ends the day before
				// the old start; with daysPeriod 6, days 8 to 14 become days 1 to 7.
				fromto[0] = Util.getAddDate(fromto[0], -(daysPeriod + 1));
				fromto[1] = Util.getAddDate(fromto[0], daysPeriod);
				setRanges();
				display(true);
				initDateSelector = false;

				resetPeriod(5);
			}
		}
	}
	
	/**
	 * Same steps as onNextFlingGK for the weight chart; both write the same fromto, so a swipe on
	 * either chart moves both charts and the statistics.
	 */
	private void onNextFlingGW() {
		if(firstAndLast != null){
			if(firstAndLast[1] != null){
				if(firstAndLast[1].compareTo(fromto[1]) <= 0)return;
				if(Util.getAddDate(fromto[1], 1).compareTo(Util.getToday("yyyy-MM-dd")) > 0){
					Util.showToast(mActivity, R.string.DataSaveSuccessPopup_12);
					
				}else{
					fromto[0] = Util.getAddDate(fromto[1], 1);
					fromto[1] = Util.getAddDate(fromto[0], daysPeriod);
					setRanges();
					display(true);
					initDateSelector = false;
					
					resetPeriod(5);
				}
			}
		}
	}
	
	/**
	 * Same steps as onPrevFlingGK for the weight chart, which shares fromto and the redraw with
	 * the other chart.
	 */
	private void onPrevFlingGW(){

		if(firstAndLast != null){
			if(firstAndLast[0] != null){
				if(firstAndLast[0].compareTo(fromto[0]) > 0)return;

				fromto[0] = Util.getAddDate(fromto[0], -(daysPeriod + 1));
				fromto[1] = Util.getAddDate(fromto[0], daysPeriod);

				setRanges();
				display(true);
				initDateSelector = false;

				resetPeriod(5);
			}
		}
	}
	
	/**
	 * Finds every view once and keeps references, so display and the screenshot code never search
	 * the tree again.
	 */
	private void initView(LinearLayout wrapper) {
		wrapper.findViewById(R.id.btn_back).setOnClickListener(this);
		mLayoutTitle = (LinearLayout)wrapper.findViewById(R.id.layout_title);
		mTxtPeriod = (TextView)wrapper.findViewById(R.id.txt_period); mTxtPeriod.setOnClickListener(this);
		contents[0] = wrapper.findViewById(R.id.layout_graph_glucose_ketone);
		contents[1] = wrapper.findViewById(R.id.layout_graph_gki_weight);
		contents[2] = wrapper.findViewById(R.id.report_statistics);
		contents[3] = wrapper.findViewById(R.id.report_share);
		mLayoutGK = (LinearLayout)wrapper.findViewById(R.id.report_graph_glucose_ketone);
		mLayoutGW = (LinearLayout)wrapper.findViewById(R.id.report_graph_gki_weight);
		mViewScreenshot = wrapper.findViewById(R.id.screenshot);
		tabs[0] = (TextView)wrapper.findViewById(R.id.btn_graph_glucose_ketone);
		tabs[1] = (TextView)wrapper.findViewById(R.id.btn_graph_gki_weight);
		tabs[2] = (TextView)wrapper.findViewById(R.id.btn_statistics);
		tabs[3] = (TextView)wrapper.findViewById(R.id.btn_share);
		// Each tab routes to onClick, which passes its id to changeContents.
		for(int i=0; i<tabs.length; i++){
			tabs[i].setOnClickListener(this);
		}

		// GKI mode renames the second chart and shows its GKI legend and statistics in both the
		// live layout and the screenshot layout; otherwise they stay hidden and the chart shows
		// weight alone.
		if (mIsGKIOn==true) {
			((TextView) wrapper.findViewById(R.id.txt_title_gw_graph)).setText(mActivity.getString(R.string.gki_weight));
			((TextView) wrapper.findViewById(R.id.btn_graph_gki_weight)).setText(mActivity.getString(R.string.gki_weight));
			wrapper.findViewById(R.id.layout_gki_color_info).setVisibility(View.VISIBLE);
			wrapper.findViewById(R.id.layout_gki_color_info_screenshot).setVisibility(View.VISIBLE);
			wrapper.findViewById(R.id.txt_title_gki).setVisibility(View.VISIBLE);
			wrapper.findViewById(R.id.layout_gki_statistics).setVisibility(View.VISIBLE);
			mViewScreenshot.findViewById(R.id.layout_gki_statistics_screenshot).setVisibility(View.VISIBLE);
		}
		else {
			((TextView) wrapper.findViewById(R.id.txt_title_gw_graph)).setText(mActivity.getString(R.string.weight));
			((TextView) wrapper.findViewById(R.id.btn_graph_gki_weight)).setText(mActivity.getString(R.string.weight));
			wrapper.findViewById(R.id.layout_gki_color_info).setVisibility(View.GONE);
			wrapper.findViewById(R.id.layout_gki_color_info_screenshot).setVisibility(View.GONE);
			wrapper.findViewById(R.id.txt_title_gki).setVisibility(View.GONE);
			wrapper.findViewById(R.id.layout_gki_statistics).setVisibility(View.GONE);
			mViewScreenshot.findViewById(R.id.layout_gki_statistics_screenshot).setVisibility(View.GONE);
		}
		
		// The extra statistics panel starts collapsed; onClick uses the selected state of this row
		// as the expanded flag and mirrors it on the arrow.
		mLayoutStatisticsMore = (RelativeLayout)contents[2].findViewById(R.id.layout_statistics_more);
		mLayoutStatisticsMoreView = (LinearLayout)contents[2].findViewById(R.id.layout_statistics_more_view);
		mImgStatisticsMoreArrow = (ImageView)contents[2].findViewById(R.id.img_arrow_statistics_more);
		mLayoutStatisticsMore.setOnClickListener(this);
		mLayoutStatisticsMore.setSelected(false);
		mImgStatisticsMoreArrow.setSelected(false);
		mLayoutStatisticsMoreView.setVisibility(View.GONE);
		
		((TextView)contents[0].findViewById(R.id.txt_unit_glucose)).setText("(" + mConfig._s_glucose_unit + ")");
		((TextView)contents[1].findViewById(R.id.txt_unit_weight)).setText("(" + mConfig._s_weight_unit + ")");
		
		// The live statistics and the screenshot copy use the same ids, so each lookup is scoped
		// to contents[2] or mViewScreenshot to pick the right copy.
		mTxtAvgGlucose = (TextView)contents[2].findViewById(R.id.txt_avg);
		mTxtAvgGlucoseScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_avg);
		((TextView)contents[2].findViewById(R.id.txt_unit_glucose_statistics)).setText("(" + mConfig._s_glucose_unit + ")");
		((TextView)mViewScreenshot.findViewById(R.id.txt_unit_glucose_statistics)).setText("(" + mConfig._s_glucose_unit + ")");
		mTxtDeviationGlucose = (TextView)contents[2].findViewById(R.id.txt_deviation);
		mTxtDeviationGlucoseScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_deviation);
		mTxtPremealCount = (TextView)contents[2].findViewById(R.id.txt_premeal_count);
		mTxtPostmealCount = (TextView)contents[2].findViewById(R.id.txt_postmeal_count);
		mTxtOverallCount = (TextView)contents[2].findViewById(R.id.txt_overall_count);
		mTxtPremealCountScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_premeal_count);
		mTxtPostmealCountScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_postmeal_count);
		mTxtOverallCountScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_overall_count);
		mTxtPreMeal = (TextView)contents[2].findViewById(R.id.txt_pre_meal);
		mTxtPostMeal = (TextView)contents[2].findViewById(R.id.txt_post_meal);
		mTxtMeasurementCountGlucose = (TextView)contents[2].findViewById(R.id.txt_measurement_count_glucose);
		mTxtPreMealScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_pre_meal);
		mTxtPostMealScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_post_meal);
		mTxtMeasurementCountGlucoseScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_measurement_count_glucose);
		mTxtAvgKetone = (TextView)contents[2].findViewById(R.id.txt_avg_ketone);
		mTxtDeviationKetone = (TextView)contents[2].findViewById(R.id.txt_deviation_ketone);
		mTxtMeasurementCountKetone = (TextView)contents[2].findViewById(R.id.txt_measurement_count_ketone);
		mTxtAvgKetoneScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_avg_ketone);
		mTxtDeviationKetoneScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_deviation_ketone);
		mTxtMeasurementCountKetoneScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_measurement_count_ketone);
		mTxtAvgGKI = (TextView)contents[2].findViewById(R.id.txt_avg_gki);
		mTxtDeviationGKI = (TextView)contents[2].findViewById(R.id.txt_deviation_gki);
		mTxtAvgGKIScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_avg_gki);
		mTxtDeviationGKIScreenshot = (TextView)mViewScreenshot.findViewById(R.id.txt_deviation_gki);
		// Grid cells follow one pattern: row 1 is all readings, row 2 pre-meal, row 3 post-meal,
		// and the suffix _1 to _4 is the band index used by the count arrays.
		mTxtTotCount[0] = (TextView)contents[2].findViewById(R.id.txt_glucose1_1);
		mTxtTotCount[1] = (TextView)contents[2].findViewById(R.id.txt_glucose1_2);
		mTxtTotCount[2] = (TextView)contents[2].findViewById(R.id.txt_glucose1_3);
		mTxtTotCount[3] = (TextView)contents[2].findViewById(R.id.txt_glucose1_4);
		mTxtTotProbability[0] = (TextView)contents[2].findViewById(R.id.txt_percent1_1);
		mTxtTotProbability[1] = (TextView)contents[2].findViewById(R.id.txt_percent1_2);
		mTxtTotProbability[2] = (TextView)contents[2].findViewById(R.id.txt_percent1_3);
		mTxtTotProbability[3] = (TextView)contents[2].findViewById(R.id.txt_percent1_4);
		mTxtTotCountScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose1_1);
		mTxtTotCountScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose1_2);
		mTxtTotCountScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose1_3);
		mTxtTotCountScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose1_4);
		mTxtTotProbabilityScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent1_1);
		mTxtTotProbabilityScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent1_2);
		mTxtTotProbabilityScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent1_3);
		mTxtTotProbabilityScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent1_4);
		mTxtPreCount[0] = (TextView)contents[2].findViewById(R.id.txt_glucose2_1);
		mTxtPreCount[1] = (TextView)contents[2].findViewById(R.id.txt_glucose2_2);
		mTxtPreCount[2] = (TextView)contents[2].findViewById(R.id.txt_glucose2_3);
		mTxtPreCount[3] = (TextView)contents[2].findViewById(R.id.txt_glucose2_4);
		mTxtPreProbability[0] = (TextView)contents[2].findViewById(R.id.txt_percent2_1);
		mTxtPreProbability[1] = (TextView)contents[2].findViewById(R.id.txt_percent2_2);
		mTxtPreProbability[2] = (TextView)contents[2].findViewById(R.id.txt_percent2_3);
		mTxtPreProbability[3] = (TextView)contents[2].findViewById(R.id.txt_percent2_4);
		mTxtPreCountScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose2_1);
		mTxtPreCountScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose2_2);
		mTxtPreCountScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose2_3);
		mTxtPreCountScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose2_4);
		mTxtPreProbabilityScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent2_1);
		mTxtPreProbabilityScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent2_2);
		mTxtPreProbabilityScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent2_3);
		mTxtPreProbabilityScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent2_4);
		mTxtPostCount[0] = (TextView)contents[2].findViewById(R.id.txt_glucose3_1);
		mTxtPostCount[1] = (TextView)contents[2].findViewById(R.id.txt_glucose3_2);
		mTxtPostCount[2] = (TextView)contents[2].findViewById(R.id.txt_glucose3_3);
		mTxtPostCount[3] = (TextView)contents[2].findViewById(R.id.txt_glucose3_4);
		mTxtPostProbability[0] = (TextView)contents[2].findViewById(R.id.txt_percent3_1);
		mTxtPostProbability[1] = (TextView)contents[2].findViewById(R.id.txt_percent3_2);
		mTxtPostProbability[2] = (TextView)contents[2].findViewById(R.id.txt_percent3_3);
		mTxtPostProbability[3] = (TextView)contents[2].findViewById(R.id.txt_percent3_4);
		mTxtPostCountScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose3_1);
		mTxtPostCountScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose3_2);
		mTxtPostCountScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose3_3);
		mTxtPostCountScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_glucose3_4);
		mTxtPostProbabilityScreenshot[0] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent3_1);
		mTxtPostProbabilityScreenshot[1] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent3_2);
		mTxtPostProbabilityScreenshot[2] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent3_3);
		mTxtPostProbabilityScreenshot[3] = (TextView)mViewScreenshot.findViewById(R.id.txt_percent3_4);
		
		// Header fields filled by setUserinfo from the stored user settings.
		mTxtFamilyname = (TextView)wrapper.findViewById(R.id.txt_familyname);
		mTxtName = (TextView)wrapper.findViewById(R.id.txt_name);
		mTxtBirth = (TextView)wrapper.findViewById(R.id.txt_birthday);
		mTxtGender = (TextView)wrapper.findViewById(R.id.txt_gender);
		
		wrapper.findViewById(R.id.btn_send).setOnClickListener(this);
		wrapper.findViewById(R.id.btn_update).setOnClickListener(this);
		
		// Containers in the off-screen report that receive a second chart view for each chart in
		// displayChartGK and displayChartGW.
		mLayoutScreenshotChartGK = (LinearLayout)mViewScreenshot.findViewById(R.id.layout_screentshot_chart_gk);
		mLayoutScreenshotChartGW = (LinearLayout)mViewScreenshot.findViewById(R.id.layout_screentshot_chart_gw);
		mTxtScreenshotPeriod = (TextView)mViewScreenshot.findViewById(R.id.txt_period);
		mTxtScreenshotName = (TextView)mViewScreenshot.findViewById(R.id.txt_name);
		mTxtScreenshotBirthday = (TextView)mViewScreenshot.findViewById(R.id.txt_birthday);
		mTxtScreenshotGender = (TextView)mViewScreenshot.findViewById(R.id.txt_gender);
		mLayoutScreenshotStatisticsGlucose = (LinearLayout)mViewScreenshot.findViewById(R.id.layout_glucose_statistics_screenshot);
		mLayoutScreenshotStatisticsKetone = (LinearLayout)mViewScreenshot.findViewById(R.id.layout_ketone_statistics_screenshot);
		mLayoutScreenshotStatisticsGKI = (LinearLayout)mViewScreenshot.findViewById(R.id.layout_gki_statistics_screenshot);
		
		mContentsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContentsParams.setMargins(0, 0, 0, 0);
	}
	@Override
	public void onResume() {
		super.onResume();

		// The title bar is hidden in landscape to leave room for the charts.
		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mLayoutTitle.setVisibility(View.GONE);

		}else{
			mLayoutTitle.setVisibility(View.VISIBLE);
		}
		// Passes the title's visibility to the activity so its menu is shown or hidden along with
		// it.
		mActivity.setMenuVisibility(mLayoutTitle.getVisibility());
	}
	
	@Override
	public void onClick(View v) {
		// Cases are view ids set as listeners in initView.
		switch(v.getId()){
			case R.id.btn_back:
				backFragment();
				break;
			case R.id.btn_graph_glucose_ketone:
			case R.id.btn_graph_gki_weight:
			case R.id.btn_statistics:
			case R.id.btn_share:
				changeContents(v.getId());
				break;
			case R.id.btn_update:
				switchFragment(new UserinfoFragment());
				break;
			case R.id.btn_send:
				// A report needs a user name, since the subject and file name are built from it;
				// without one the user is offered the user info screen.
				if(mConfig._name != null && mConfig._name.length()>0){
					if(Util.isAvailableNetwork(mActivity.getApplicationContext())){
						sendReport();
					}else{
						Util.showToast(mActivity, R.string.msg_networkerr);
					}
				}else{
					// The dialog result is a string, and only "true" opens the user info screen;
					// null or anything else does nothing.
					DialogYesNo d = DialogYesNo.newInstance(R.string.REPORT_MSG03);
					d.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						
						@Override
						public void onDialogFinish(BaseDialog dialog, Object data) {
							String select_id = (String)data;
							if(select_id == null)return;
							if("true".equals(select_id)){
								switchFragment(new UserinfoFragment());
							}
						}
					});
					d.show(mActivity.getFragmentManager(), "dialog");
				}
				break;
			case R.id.layout_statistics_more:
				// Selected means expanded; each click flips the panel's visibility and the
				// selected state of both the row and the arrow.
				if(v.isSelected()){	//	collapse
					mLayoutStatisticsMoreView.setVisibility(View.GONE);
					v.setSelected(false);
					mImgStatisticsMoreArrow.setSelected(false);
				}else{
					mLayoutStatisticsMoreView.setVisibility(View.VISIBLE);
					v.setSelected(true);
					mImgStatisticsMoreArrow.setSelected(true);
				}
				break;
			case R.id.txt_period:
				// Shows the period list; the picked position goes straight to resetPeriod, which
				// the list's order must match.
				AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
				ab.setAdapter(period_adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						resetPeriod(which);
						dialog.dismiss();
					}
				});
				ab.create().show();
				break;
		}
	}
	/**
	 * Fills the off-screen report with the current statistics, saves it as a PNG, and offers it to
	 * any app that accepts an image with a send intent.
	 */
	private void sendReport(){
		setScreenshotView();
		String file_path = getScreenViewBitmap();
		if(file_path != null && file_path.length()>0){
			try{
				File f = new File(file_path);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
				// From API 24 a file URI can't be passed to another app, so the file goes through
				// a FileProvider whose authority is the package name plus ".fileprovider" and must
				// match the provider declared in the manifest.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", f);
					sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				}
				else {
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				}
				startActivity(sendIntent);

			}catch(Exception e){
				// A failure to build or start the intent is only logged; the user sees nothing.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Runs when the base class asks for a refresh: user info is re-read and the current window
	 * redrawn without setting zoom limits.
	 */
	@Override
	protected void Refresh() {
		super.Refresh();
		setUserinfo();
		display(false);
	}
	/**
	 * Applies period list index idx: the label and tag show the choice, and a fixed span resets
	 * the window to end today and redraws.
	 */
	private void resetPeriod(int idx){
		mTxtPeriod.setText(period_adapter.getItem(idx).toString());
		mTxtPeriod.setTag(Integer.valueOf(idx));
		// v is days back from today, so the window covers v + 1 days; index 4 gives 89, a 90-day
		// window from 89 days ago to today.
		int v = 6;
		switch(idx){
			case 0:
				v = 0;
				break;
			case 1:
				v = 6;
				break;
			case 2:
				v = 13;
				break;
			case 3:
				v = 29;
				break;
			case 4:
				v = 89;
				break;
			case 5:	//	Custom
				v = -1;
				
				// With the flag set, custom opens a date range dialog prefilled with the current
				// window; with it cleared, the call only relabels and resets the flag.
				if(initDateSelector){
					long fd = 0, td = 0;
					try{
						// A missing date falls back to six days ago or today; if parsing throws,
						// the value stays 0 and the dialog still opens.
						fd = fromto[0] != null ? Util.getTimeMillis(fromto[0]) : Util.getAddMillis(-6, 0);
						td = fromto[1] != null ? Util.getTimeMillis(fromto[1]) : Util.getAddMillis(0, 0);
					}catch(Exception e){
						
					}
					
					DialogSelectDate d = DialogSelectDate.newInstance(fd, td);
					d.setOnFinishListener(new BaseDialog.OnDialogFinishListener() {
						
						@Override
						public void onDialogFinish(BaseDialog dialog, Object data) {
							dialog.dismiss();
							// The dialog returns a two-element Long array of start and end;
							// anything else leaves the window as it was.
							Long[] l = (data != null) ? (Long[])data : null;
							if(l != null && l.length == 2){
								fromto = new String[] {Util.getDate(l[0].longValue()), Util.getDate(l[1].longValue())};
								
								
								setRanges();

								display(true);
							}
						}
					});
					d.show(mActivity.getFragmentManager(), "dialog");
				}else{
					// Resets the one-shot flag so a later pick of custom from the list opens the
					// dialog again.
					initDateSelector = true;
				}
			
				break;
		}
		// v stays -1 only for custom, which redraws from its dialog callback instead.
		if(v >= 0){
			fromto = new String[] {Util.getAddDate(-v), Util.getAddDate(0)};
			setRanges();

			display(true);
		}
	}
	/**
	 * Index 0 is the earliest record date and index 1 the latest, as yyyy-MM-dd strings; either
	 * may be null, which blocks swiping in that direction.
	 */
	private String[] firstAndLast;

	/**
	 * Redraws everything for the current fromto; setChartZoomLimits decides whether the new
	 * renderers get zoom limits from the range arrays.
	 */
	private void display(boolean setChartZoomLimits) {
		Util.log("Period : " + fromto[0] + " ~ " + fromto[1]);
		
		int mSelectedTabId = -1;
		// On the first pass no tab is selected, so the first tab is marked selected.
		for(int i=0; i<tabs.length; i++){
			if(tabs[i].isSelected()){
				mSelectedTabId = i;
				break;
			}
		}
		if(mSelectedTabId < 0){
			tabs[0].setSelected(true);
		}
		
		// Recomputed on every pass so flings, labels and per-day counts use the span of the window
		// just set.
		daysPeriod = Util.daysBetween(fromto[0], fromto[1]);
		
		graph_data = mDb.queryTrend(fromto, mConfig._glucose_unit);
		ketone_data = mDb.queryTrendKetone(fromto);
		// GKI is only queried in GKI mode; otherwise gki_data keeps its earlier value, null in a
		// fresh fragment.
		if (mIsGKIOn==true) {
			gki_data = mDb.queryTrendGKI(fromto);
		}
		weight_data = mDb.queryTrendWeight(fromto, mConfig._weight_unit);

		
		// The glucose y maximum is picked from a step table by the highest reading, with 0 when
		// there are none.
		double maxGlucose = 0;

		for(GlucoseData gd:graph_data){
			if(gd._glucose_data > maxGlucose){
				maxGlucose = gd._glucose_data;
			}
		}

		// In mmol/L a highest reading of 12.5 gives 18 and 23 gives 31; in mg/dL 350 gives 440 and
		// anything up to 300 gives 330.
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MMOLL){
			if(maxGlucose > 28){
				range_glucose[3] = 36;
			}
			else if(maxGlucose > 22){
				range_glucose[3] = 31;
			}
			else if(maxGlucose > 17){
				range_glucose[3] = 24;
			}
			else {
				range_glucose[3] = 18;
			}
		}else{
			if(maxGlucose > 500){
				range_glucose[3] = 650;
			}
			else if(maxGlucose > 400){
				range_glucose[3] = 550;
			}
			else if(maxGlucose > 300){
				range_glucose[3] = 440;
			}
			else {
				range_glucose[3] = 330;
			}
		}

		// The weight axis has to reach both the highest weight and the target weight line.
		double maxWeight = 0.0;
		for(GlucoseDataEx gd:weight_data){
			if(gd._weight > maxWeight){
				maxWeight = gd._weight;
			}
		}

		double target_weight = mConfig.getTargetWeight();
		if(target_weight > maxWeight){
			maxWeight = target_weight;
		}
		// With a highest weight of 70 and a target of 65 the axis tops out at 120; when both are 0
		// the default from onCreateView stays.
		if(maxWeight > 0) {
			range_weight[3] = maxWeight+50;
		}

		// The GKI axis covers both the highest GKI reading and the target line.
		double maxGKI = 0.0;
		if (gki_data != null) {
			for (GlucoseData gd : gki_data) {
				if (gd._gki > maxGKI) {
					maxGKI = gd._gki;
				}
			}
		}

		double target_gki = mConfig.getTargetGKI();
		if (target_gki > maxGKI) {
			maxGKI = target_gki;
		}

		// Headroom is 2 below 10 and 1 from 10 up, so a maximum of 6.3 gives 8.3 and 12 gives 13.
		if (maxGKI > 0) {
			if(maxGKI < 10) {
				range_gki[3] = maxGKI + 2;
			}
			else {
				range_gki[3] = maxGKI + 1;
			}
		}

		// calculateData fills the arrays that setStatView reads, so it must run first.
		calculateData();
		setStatView();

		// The renderers copy the range arrays when they are built, so the y maxima above must be
		// final before this.
		initChartGK(setChartZoomLimits);
		initChartGW(setChartZoomLimits);
		
		// Limit lines are added first so they take the lowest series indexes, which the chart
		// click handlers rely on.
		setLimitLinesGK();
		setLimitLinesGW();
		
		TimeSeries line;
		// Glucose scatter series go in before the glucose line; each helper adds its renderer and
		// series together so their indexes stay paired.
		if (graph_data!=null && graph_data.size()>0) {
			line = getDataLine();

			setScatterData(line);
			setDataLine(line);
		}
		if (ketone_data!=null && ketone_data.size()>0) {
			TimeSeries line_ketone = getDataLineKetone();
			setScatterDataKetone(line_ketone);
		}

		if (mIsGKIOn==true) {
			if (gki_data!=null && gki_data.size()>0) {
				TimeSeries line_gki = getDataLineGKI();
				setScatterDataGKI(line_gki);
			}
		}
		if (weight_data!=null && weight_data.size()>0) {
			TimeSeries line_weight = getDataLineWeight();
			setScatterDataWeight(line_weight);
		}

		// Chart views are rebuilt because the renderers and datasets were just replaced.
		displayChartGK();
		displayChartGW();

	}
	
	/**
	 * A birthday of 0 and null names show as empty text; gender "M" shows as male, any other
	 * non-null value as female.
	 */
	private void setUserinfo(){
		if(mConfig != null){
			mTxtFamilyname.setText(mConfig._family_name != null ? mConfig._family_name : "");
			mTxtName.setText(mConfig._name != null ? mConfig._name : "");
			mTxtBirth.setText(mConfig._birthday != 0 ? Util.getDate(mActivity, mConfig._birthday) : "");
			mTxtBirth.setTag(Long.valueOf(mConfig._birthday));
			String sex = mConfig._gender != null ? "M".equals(mConfig._gender) ? mActivity.getResources().getString(R.string.MALE) : mActivity.getResources().getString(R.string.FEMALE) : "";
			mTxtGender.setText(sex);
		}
	}
	/**
	 * Matches the clicked tab's id against tabs and shows only the matching entry of contents.
	 */
	private void changeContents(int idx){
		for(int i=0; i<tabs.length; i++){
			if(idx == tabs[i].getId()){
				tabs[i].setSelected(true);
				contents[i].setVisibility(View.VISIBLE);
				
			}else{
				tabs[i].setSelected(false);
				contents[i].setVisibility(View.GONE);
			}
		}
		
		
	}	
	/**
	 * Sorts glucose readings into meal groups and bands and derives the averages, deviation and
	 * percentages that the statistics views show.
	 */
	private void calculateData() {
		// Everything is zeroed first, so an empty window leaves zeros, which the statistics views
		// show as "-" or 0.
		for(int i=0; i<4; i++){
			glucose_data[i] = 0;
			tot_count[i] = 0;
			tot_probability[i] = 0;
			
			pre_count[i] = 0;
			pre_probability[i] = 0;
			
			post_count[i] = 0;
			etc_count[i] = 0;
			post_probability[i] = 0;
		}
		
		GlucoseData gd;
		
		if (graph_data != null && graph_data.size()>0) {
			double pre_gd = 0, post_gd = 0, etc_gd = 0;
			double low_gd = mConfig.getGlucoseL();

			for (int i = 0; i < graph_data.size(); i++) {
				gd = graph_data.get(i);

				// _flag_meal 1 counts as post-meal, -1 as pre-meal, and any other value only goes
				// into the overall totals.
				if (gd._flag_meal == 1) {
					post_gd += gd._glucose_data;
					// Bands use getGlucoseL, getTargetL and getTargetH; the target band includes
					// both of its ends.
					if (gd._glucose_data < low_gd) {
						post_count[0]++;
					} else if (gd._glucose_data >= low_gd && gd._glucose_data < mConfig.getTargetL()) {
						post_count[1]++;
					} else if (gd._glucose_data >= mConfig.getTargetL() && gd._glucose_data <= mConfig.getTargetH()) {
						post_count[2]++;
					} else {
						post_count[3]++;
					}
				} else if (gd._flag_meal == -1) {
					pre_gd += gd._glucose_data;
					if (gd._glucose_data < low_gd) {
						pre_count[0]++;
					} else if (gd._glucose_data >= low_gd && gd._glucose_data < mConfig.getTargetL()) {
						pre_count[1]++;
					} else if (gd._glucose_data >= mConfig.getTargetL() && gd._glucose_data <= mConfig.getTargetH()) {
						pre_count[2]++;
					} else {
						pre_count[3]++;
					}
				} else {
					etc_gd += gd._glucose_data;
					if (gd._glucose_data < low_gd) {
						etc_count[0]++;
					} else if (gd._glucose_data >= low_gd && gd._glucose_data < mConfig.getTargetL()) {
						etc_count[1]++;
					} else if (gd._glucose_data >= mConfig.getTargetL() && gd._glucose_data <= mConfig.getTargetH()) {
						etc_count[2]++;
					} else {
						etc_count[3]++;
					}
				}
			}
			int premealCnt = (pre_count[0] + pre_count[1] + pre_count[2] + pre_count[3]);
			int postmealCnt = (post_count[0] + post_count[1] + post_count[2] + post_count[3]);

			// mg/dL averages round to whole numbers and mmol/L to one decimal: 6.44 becomes
			// round(64.4) / 10, so 6.4.
			glucose_data[0] = (pre_gd + post_gd + etc_gd) / graph_data.size();
			glucose_data[0] = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ? Math.round(glucose_data[0]) : (double) (Math.round(glucose_data[0] * 10) / 10.0);
			// An empty group gives 0.0 / 0, which is NaN; Math.round of NaN is 0, so its average
			// becomes 0 and shows as "-".
			glucose_data[2] = pre_gd / premealCnt;
			glucose_data[2] = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ? Math.round(glucose_data[2]) : (double) (Math.round(glucose_data[2] * 10) / 10.0);
			glucose_data[3] = post_gd / postmealCnt;
			glucose_data[3] = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ? Math.round(glucose_data[3]) : (double) (Math.round(glucose_data[3] * 10) / 10.0);

			// Each band total adds the pre-meal, post-meal and other counts.
			tot_count[0] = pre_count[0] + post_count[0] + etc_count[0];
			tot_count[1] = pre_count[1] + post_count[1] + etc_count[1];
			tot_count[2] = pre_count[2] + post_count[2] + etc_count[2];
			tot_count[3] = pre_count[3] + post_count[3] + etc_count[3];

			// A share of all readings; 3 of 7 gives 42.86, shown rounded as 43%.
			tot_probability[0] = ((double) tot_count[0] / graph_data.size()) * 100;
			tot_probability[1] = ((double) tot_count[1] / graph_data.size()) * 100;
			tot_probability[2] = ((double) tot_count[2] / graph_data.size()) * 100;
			tot_probability[3] = ((double) tot_count[3] / graph_data.size()) * 100;

			if (premealCnt > 0) {
				pre_probability[0] = ((double) pre_count[0] / premealCnt) * 100;
				pre_probability[1] = ((double) pre_count[1] / premealCnt) * 100;
				pre_probability[2] = ((double) pre_count[2] / premealCnt) * 100;
				pre_probability[3] = ((double) pre_count[3] / premealCnt) * 100;
			}

			if (postmealCnt > 0) {
				post_probability[0] = ((double) post_count[0] / postmealCnt) * 100;
				post_probability[1] = ((double) post_count[1] / postmealCnt) * 100;
				post_probability[2] = ((double) post_count[2] / postmealCnt) * 100;
				post_probability[3] = ((double) post_count[3] / postmealCnt) * 100;
			}

			// Population deviation around the already rounded mean: readings 100, 120 and 140 give
			// (400 + 0 + 400) / 3 = 266.7, whose square root 16.3 rounds to 16 in mg/dL.
			double _sum = 0;
			for (int i = 0; i < graph_data.size(); i++) {
				double n = graph_data.get(i)._glucose_data - glucose_data[0];
				_sum += n * n;
			}

			glucose_data[1] = Math.sqrt(_sum / graph_data.size());
			glucose_data[1] = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ? Math.round(glucose_data[1]) : (double) (Math.round(glucose_data[1] * 10) / 10.0);
		}
	}

	/**
	 * Builds the on-screen glucose and ketone chart with zoom, tap and swipe handling, plus a
	 * second view of the same data for the screenshot.
	 */
	private void displayChartGK(){
		replaceXLabelsGK();
		// The old chart view is removed before the new one is added, so the container holds
		// exactly one.
		if(mChartViewGK != null) mLayoutGK.removeAllViews();
		
		// Every series is drawn as a line type in the combined chart; the dot look of the scatter
		// series comes from their renderers' point style.
		String[] TYPES = new String[mDatasetGK.getSeriesCount()];
		for (int i = 0; i < TYPES.length; ++i) {
			String type = mDatasetGK.getSeriesAt(i).getTitle();
			TYPES[i] = "Line";
		}
		mRendererGK.setXTitle(mActivity.getResources().getString(R.string.GRAPH_DATE));
		mChartViewGK = ChartFactory.getCombinedXYChartView(mActivity, mDatasetGK, mRendererGK, TYPES);
		mChartViewGK.setPadding(0, 0, 0, 0);
		// A pinch zoom, possible only on x, reads the new axis bounds back into fromto.
		mChartViewGK.addZoomListener(new ZoomListener(){
			@Override
			public void zoomApplied(ZoomEvent arg0) {
				fromto[0] = Util.getDate((long)mRendererGK.getXAxisMin(), "yyyy-MM-dd");
				fromto[1] = Util.getDate((long)mRendererGK.getXAxisMax(), "yyyy-MM-dd");
				
				// Axis values are seconds, so dividing by 86400 gives whole days; a span of 7.5
				// days truncates to 7.
				long range = ((long)mRendererGK.getXAxisMax() - (long)mRendererGK.getXAxisMin()) / 86400;
				
				// Label spacing is about a seventh of the span with a minimum of 1, so 7 days
				// gives 1 and 30 days gives 4.
				int div = Math.round((float)range / 7f);
				div = (div == 0) ? div + 1 : div;
				if(daysPeriod != range)
					daysPeriod = (int)range;
				if(mLabelInterval != div){
					mLabelInterval = div;
					replaceXLabelsGK();
				}
				// Relabels the period as custom without opening the date dialog; display is not
				// called, so the datasets and statistics stay as they are.
				initDateSelector = false;
				resetPeriod(5);
			}

			@Override
			public void zoomReset() {}
		}, true, true);
		
		// A tap on a point opens a dialog with its time and value.
		mChartViewGK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SeriesSelection oldSeries = mChartViewGK.getCurrentSeriesAndPoint();
				if(oldSeries != null) {
					// Indexes 0 to 3 are the limit lines from setLimitLinesGK, so only later
					// series, the measured points, open the dialog, except index 3.
					if(oldSeries.getSeriesIndex() > 2) {
						double x = oldSeries.getXValue();
						double y = oldSeries.getValue();
						String gkInfo = null;
						String value = null;

						if(mDatasetGK.getSeriesAt(oldSeries.getSeriesIndex()).getTitle().equals("KETONE")){
							value = String.format("%.1f", y);
							gkInfo = "K";
						}
						else {
							// Titles other than KETONE are glucose series: mg/dL values are cut to
							// whole numbers, so 143.7 shows as 143, while mmol/L shows one
							// decimal.
							String glucoseUnit = mConfig._glucose_unit == UNIT.GLUCOSE.MGDL ?
									Integer.toString((int) y) : String.format("%.1f", y);
							value = glucoseUnit;
							gkInfo = "G";
						}
						DialogGlucoseValue d = DialogGlucoseValue.newInstance(Util.getDateTime(mActivity, (long) x), value, gkInfo);
						d.show(mActivity.getFragmentManager(), "glucose");
					}
				}
			}
		});
		
		// A horizontal swipe moves the window; the event is consumed only when a swipe is acted
		// on, so taps and pinches still reach the chart's own handling.
		mChartViewGK.setOnTouchListener(new View.OnTouchListener() {	//	스와이프 날짜이동 터치 이벤트 리스너
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						x1 = event.getX();
						y1 = event.getY();
						// A new gesture starts as single-touch; the pointer cases mark it as
						// multi-touch so it can't count as a swipe.
						touchState = 0;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						touchState = 5;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						touchState = 6;
						break;
					case MotionEvent.ACTION_UP:
						// Only a gesture that never had a second finger counts.
						if (touchState == 0) {
							x2 = event.getX();
							y2 = event.getY();
							// Moving left by more than the threshold goes to the next window and
							// moving right to the previous one; anything shorter is left to the
							// chart.
							if (x1 - x2 > REL_SWIPE_MIN_DISTANCE) {
								processed = true;
								onNextFlingGK();
							} else if (x2 - x1 > REL_SWIPE_MIN_DISTANCE) {
								processed = true;
								onPrevFlingGK();
							}
						}
						break;
				}
				
				return processed;
			}
		});
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 10, 0);
		
		// The container now holds the freshly built view, set 10 px in from the right edge.
		mLayoutGK.addView(mChartViewGK, lp);

		// The second view shares the dataset and renderer, so the screenshot shows the same data
		// and zoom; the field keeps whichever screenshot chart was built last.
		if(mScreenshotChartView != null) mLayoutScreenshotChartGK.removeAllViews();
		mScreenshotChartView = ChartFactory.getCombinedXYChartView(mActivity, mDatasetGK, mRendererGK, TYPES);
		mScreenshotChartView.setPadding(0, 0, 0, 0);
		mLayoutScreenshotChartGK.addView(mScreenshotChartView, lp);
	}
	
	/**
	 * Builds the weight chart with optional GKI, with the same zoom, tap and swipe handling as the
	 * glucose chart and its own screenshot copy.
	 */
	private void displayChartGW(){
		replaceXLabelsGW();
		if(mChartViewGW != null) mLayoutGW.removeAllViews();
		
		String[] TYPES = new String[mDatasetGW.getSeriesCount()];
		for (int i = 0; i < TYPES.length; ++i) {
			String type = mDatasetGW.getSeriesAt(i).getTitle();
			TYPES[i] = "Line";
		}
		mRendererGW.setXTitle(mActivity.getResources().getString(R.string.GRAPH_DATE));
		try{
			mChartViewGW = ChartFactory.getCombinedXYChartView(mActivity, mDatasetGW, mRendererGW, TYPES);
		}catch(Exception e){
			e.getMessage();
		}
		
		// The extra right padding leaves room for the weight labels on the right axis.
		mChartViewGW.setPadding(0, 0, 50, 0);
		mChartViewGW.addZoomListener(new ZoomListener(){
			@Override
			public void zoomApplied(ZoomEvent arg0) {
				fromto[0] = Util.getDate((long)mRendererGW.getXAxisMin(), "yyyy-MM-dd");
				fromto[1] = Util.getDate((long)mRendererGW.getXAxisMax(), "yyyy-MM-dd");
				
				long range = ((long)mRendererGW.getXAxisMax() - (long)mRendererGW.getXAxisMin()) / 86400;
				
				int div = Math.round((float)range / 7f);
				div = (div == 0) ? div + 1 : div;
				if(daysPeriod != range)
					daysPeriod = (int)range;
				if(mLabelInterval != div){
					mLabelInterval = div;
					replaceXLabelsGW();
				}
				initDateSelector = false;
				resetPeriod(5);
			}

			@Override
			public void zoomReset() {}
		}, true, true);
		
		// Taps open the value dialog for measured points only.
		mChartViewGW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SeriesSelection oldSeries = mChartViewGW.getCurrentSeriesAndPoint();
				if(oldSeries != null){
					double x = oldSeries.getXValue();
					double y = oldSeries.getValue();
					String gkiInfo = null;
					String value = null;
					// Index 0 is always a target line, the GKI target in GKI mode and the weight
					// target otherwise, so only later series respond.
					if(oldSeries.getSeriesIndex() > 0){
						if (mDatasetGW.getSeriesAt(oldSeries.getSeriesIndex()).getTitle().equals("GKI")) {
							value = Double.toString(y);
							gkiInfo = "GK";
						} else { // weight
							// Weight in lbs is cut to a whole number and kg shows one decimal; GKI
							// values print in full through Double.toString.
							String weightUnit = mConfig._weight_unit == UNIT.WEIGHT.LBS ? Integer.toString((int) y) : String.format("%.1f", y);
							value = weightUnit;
							gkiInfo = "W";
						}
						DialogGlucoseValue d = DialogGlucoseValue.newInstance(Util.getDateTime(mActivity, (long)x), value, gkiInfo);
						d.show(mActivity.getFragmentManager(), "glucose");
					}
				}
			}
		});
		
		mChartViewGW.setOnTouchListener(new View.OnTouchListener() {	//	스와이프 날짜이동 터치 이벤트 리스너
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						x1 = event.getX();
						y1 = event.getY();
						touchState = 0;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						touchState = 5;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						touchState = 6;
						break;
					case MotionEvent.ACTION_UP:
						if (touchState == 0) {
							x2 = event.getX();
							y2 = event.getY();
							if (x1 - x2 > REL_SWIPE_MIN_DISTANCE) {
								processed = true;
								onNextFlingGW();
							} else if (x2 - x1 > REL_SWIPE_MIN_DISTANCE) {
								processed = true;
								onPrevFlingGW();
							}
						}
						break;
				}
				
				return processed;
			}
		});
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 15, 0);
		mLayoutGW.addView(mChartViewGW, lp);
		
		if(mScreenshotChartView != null) mLayoutScreenshotChartGW.removeAllViews();
		mScreenshotChartView = ChartFactory.getCombinedXYChartView(mActivity, mDatasetGW, mRendererGW, TYPES);
		mScreenshotChartView.setPadding(0, 0, 0, 0);
		mLayoutScreenshotChartGW.addView(mScreenshotChartView, lp);
	}
	
	/**
	 * Creates a fresh renderer and an empty dataset for the glucose and ketone chart, so the
	 * series added later are the only ones it holds.
	 */
	private void initChartGK(boolean setChartZoomLimits){
		// Two y scales: scale 0 for glucose on the left axis and scale 1 for ketone on the right.
		mRendererGK = new XYMultipleSeriesRenderer(2);
		mRendererGK.setPanEnabled(false, false);
		// Panning is off and zooming works on x only, which keeps the y ranges from display fixed.
		mRendererGK.setZoomEnabled(true, false);
		// Margins go top, left, bottom, right and grow with the font scale so the larger labels
		// still fit.
		mRendererGK.setMargins(new int[] { (int)(10*mActivity.getFontScale()), (int)(50*mActivity.getFontScale()), (int)(10*mActivity.getFontScale()), (int)(50*mActivity.getFontScale()) });
		mRendererGK.setApplyBackgroundColor(true);
		mRendererGK.setBackgroundColor(0xFFFFFFFF);
		mRendererGK.setMarginsColor(0xFFFFFFFF);
		mRendererGK.setShowAxes(true);
		mRendererGK.setShowLabels(true);
		mRendererGK.setLabelsTextSize((int)(mActivity.getFontScale()*22));
		mRendererGK.setYLabels(8);
		mRendererGK.setXLabelsPadding((int)(mActivity.getFontScale()*6));
		mRendererGK.setXLabelsAlign(Paint.Align.CENTER);
		mRendererGK.setXLabelsColor(0xFF000000);
		mRendererGK.setYLabelsPadding((int)(mActivity.getFontScale()*6));
		// Left-axis labels align right and right-axis labels align left, so both sit beside their
		// axes.
		mRendererGK.setYLabelsAlign(Paint.Align.RIGHT, 0);
		mRendererGK.setYLabelsAlign(Paint.Align.LEFT, 1);
		mRendererGK.setYLabelsColor(0, 0xFF000000);
		mRendererGK.setYLabelsColor(1, 0xFF000000);
		mRendererGK.setShowLegend(false);
		mRendererGK.setShowGridX(true);
		mRendererGK.setShowGridY(false);
		mRendererGK.setPointSize((int)(mActivity.getFontScale()*12));
		mRendererGK.setXRoundedLabels(false);
		mRendererGK.setAxisTitleTextSize((int)(mActivity.getFontScale()*22));
		mRendererGK.setAxesColor(0xFF000000);
		mRendererGK.setLabelsColor(0xFF000000);
		mRendererGK.setClickEnabled(true);
		mRendererGK.setYAxisAlign(Paint.Align.LEFT, 0);
		mRendererGK.setYAxisAlign(Paint.Align.RIGHT, 1);
		
		mRendererGK.setXAxisMin(range_glucose[0], 0);
		mRendererGK.setXAxisMax(range_glucose[1], 0);
		mRendererGK.setYAxisMin(range_glucose[2], 0);
		mRendererGK.setYAxisMax(range_glucose[3], 0);
		
		mRendererGK.setXAxisMin(range_ketone[0], 1);
		mRendererGK.setXAxisMax(range_ketone[1], 1);
		mRendererGK.setYAxisMin(range_ketone[2], 1);
		mRendererGK.setYAxisMax(range_ketone[3], 1);
		
		// Applies all four limits at once per scale, using the same x span for both scales.
		mRendererGK.setRange(range_glucose, 0);
		mRendererGK.setRange(range_ketone, 1);
		// Pan and zoom bounds come from the glucose range; without setChartZoomLimits the renderer
		// keeps its default zoom limits.
		mRendererGK.setPanLimits(range_glucose);
		if (setChartZoomLimits)
			mRendererGK.setZoomLimits(range_glucose);
		
		// Series are added later by the limit line and data helpers, each next to its renderer.
		mDatasetGK = new XYMultipleSeriesDataset();
	}
	/**
	 * Creates a fresh renderer and dataset for the weight chart; weight always uses scale 1, the
	 * right axis, and GKI uses scale 0 on the left when enabled.
	 */
	private void initChartGW(boolean setChartZoomLimits){
		mRendererGW = new XYMultipleSeriesRenderer(2);
		mRendererGW.setPanEnabled(false, false);
		mRendererGW.setZoomEnabled(true, false);
		mRendererGW.setMargins(new int[] { (int)(20*mActivity.getFontScale()), (int)(50*mActivity.getFontScale()), (int)(10*mActivity.getFontScale()), (int)(57*mActivity.getFontScale()) });
		mRendererGW.setApplyBackgroundColor(true);
		mRendererGW.setBackgroundColor(0xFFFFFFFF);
		mRendererGW.setMarginsColor(0xFFFFFFFF);
		mRendererGW.setShowAxes(true);
		mRendererGW.setShowLabels(true);
		mRendererGW.setLabelsTextSize((int)(mActivity.getFontScale()*22));
		mRendererGW.setYLabels(8);
		mRendererGW.setXLabelsPadding((int)(mActivity.getFontScale()*6));
		mRendererGW.setXLabelsAlign(Paint.Align.CENTER);
		mRendererGW.setXLabelsColor(0xFF000000);
		mRendererGW.setYLabelsPadding((int)(mActivity.getFontScale()*6));
		mRendererGW.setYLabelsColor(1, 0xFF000000);

		// Without GKI the left labels are drawn fully transparent, so only the weight labels on
		// the right can be seen.
		if (mIsGKIOn==true) {
			mRendererGW.setYLabelsColor(0, 0xFF000000);
			mRendererGW.setYLabelsAlign(Paint.Align.RIGHT, 0);
		} else {
			mRendererGW.setYLabelsColor(0, 0x00000000);
		}
		mRendererGW.setYLabelsAlign(Paint.Align.LEFT, 1);

		mRendererGW.setShowLegend(false);
		mRendererGW.setShowGridX(true);
		mRendererGW.setShowGridY(false);
		mRendererGW.setPointSize((int)(mActivity.getFontScale()*12));
		mRendererGW.setXRoundedLabels(false);
		mRendererGW.setAxisTitleTextSize((int)(mActivity.getFontScale()*22));
		mRendererGW.setAxesColor(0xFF000000);
		mRendererGW.setLabelsColor(0xFF000000);
		mRendererGW.setClickEnabled(true);

		// Both branches set weight limits on scale 1; in GKI mode scale 0 gets the GKI range
		// instead.
		if (mIsGKIOn==true) {
			mRendererGW.setYAxisAlign(Paint.Align.LEFT, 0);
			mRendererGW.setXAxisMin(range_gki[0], 0);
			mRendererGW.setXAxisMax(range_gki[1], 0);
			mRendererGW.setYAxisMin(range_gki[2], 0);
			mRendererGW.setYAxisMax(range_gki[3], 0);

			mRendererGW.setRange(range_gki, 0);

			mRendererGW.setYAxisAlign(Paint.Align.RIGHT, 1);
			mRendererGW.setXAxisMin(range_weight[0], 1);
			mRendererGW.setXAxisMax(range_weight[1], 1);
			mRendererGW.setYAxisMin(range_weight[2], 1);
			mRendererGW.setYAxisMax(range_weight[3], 1);

			mRendererGW.setRange(range_weight, 1);
		} else {
			mRendererGW.setYAxisAlign(Paint.Align.RIGHT, 1);
			mRendererGW.setXAxisMin(range_weight[0], 1);
			mRendererGW.setXAxisMax(range_weight[1], 1);
			mRendererGW.setYAxisMin(range_weight[2], 1);
			mRendererGW.setYAxisMax(range_weight[3], 1);

			// setRange without a scale index sets scale 0, so without GKI both scales get the
			// weight range.
			mRendererGW.setRange(range_weight);
		}

		// Pan and zoom bounds follow the weight range, whose x span matches the other range
		// arrays.
		mRendererGW.setPanLimits(range_weight);
		if (setChartZoomLimits)
			mRendererGW.setZoomLimits(range_weight);

		mDatasetGW = new XYMultipleSeriesDataset();
	}
	
	/**
	 * Adds horizontal target lines as the first four series, three for glucose and one for ketone,
	 * made from one point per hour at a fixed value.
	 */
	public void setLimitLinesGK() {
		String[] seriesNames = {"glucose_target_high", "glucose_target_low", "glucose_low", "ketone_target"};
		List<Double> vals = new ArrayList<Double>();
		// Values are cut, not rounded, to one decimal: 180.56 becomes 180.5 and 7.99 becomes 7.9.
		vals.add((double)((int)(mConfig.getTargetH()*10))/10);
		vals.add((double)((int)(mConfig.getTargetL()*10))/10);
		vals.add((double)((int)(mConfig.getGlucoseL()*10))/10);
		vals.add((double)((int)(mConfig.getTargetKetone()*10))/10);

		int[] colors = {
				mActivity.getResources().getColor(R.color.exceed_line),
				mActivity.getResources().getColor(R.color.low_line),
				mActivity.getResources().getColor(R.color.under_line),
				mActivity.getResources().getColor(R.color.target_line_ketone)

		};

		// Each series gets its renderer in the same step, because achartengine pairs renderer i
		// with series i.
		for(int i=0; i < vals.size(); ++i){
			XYSeries dataLimit = null;
			// The three glucose lines use scale 0 and the ketone line uses scale 1, so each is
			// measured on its own axis.
			if(i <= 2) // glucose
				dataLimit = new XYSeries(seriesNames[i], 0);
			else
				dataLimit = new XYSeries(seriesNames[i], 1);

			XYSeriesRenderer rendererLimit = new XYSeriesRenderer();

			rendererLimit.setColor(colors[i]);
			rendererLimit.setLineWidth((float) mActivity.getFontScale() * 2);
			mRendererGK.addSeriesRenderer(rendererLimit);
			mDatasetGK.addSeries(dataLimit);
		}

		// Starting from x min, a point is added every hour up to x max for each line; a 7-day span
		// gives 168 steps, so 169 points per line.
		Calendar sc = Calendar.getInstance();
		sc.setTimeInMillis(((long)range_glucose[0]) * 1000);
		Calendar ec = Calendar.getInstance();

		ec.setTimeInMillis(((long)range_glucose[1]) * 1000);

		while(sc.getTimeInMillis() <= (range_glucose[1] * 1000)){
			long time = sc.getTimeInMillis() / 1000;
			mDatasetGK.getSeriesAt(0).add(time, vals.get(0).doubleValue());
			mDatasetGK.getSeriesAt(1).add(time, vals.get(1).doubleValue());
			mDatasetGK.getSeriesAt(2).add(time, vals.get(2).doubleValue());
			mDatasetGK.getSeriesAt(3).add(time, vals.get(3).doubleValue());
			sc.add(Calendar.HOUR_OF_DAY, 1);
		}
	}

	/**
	 * Adds the weight target line and, in GKI mode, the GKI target line before it, so target lines
	 * always come first in the dataset.
	 */
	public void setLimitLinesGW() {
		String[] seriesNames = {"gki_target", "weight_target"};
		List<Double> vals = new ArrayList<Double>();
		vals.add((double)((int)(mConfig.getTargetGKI()*10))/10);
		vals.add((double)((int)(mConfig.getTargetWeight()*10))/10);

		int[] colors = {
				mActivity.getResources().getColor(R.color.target_line_gki),
				mActivity.getResources().getColor(R.color.target_line_weight)
		};

		for(int i=0; i < vals.size(); ++i){
			XYSeries dataLimit = null;
			// The GKI target goes on scale 0 only in GKI mode; the weight target always uses scale
			// 1.
			if(i <= 0 && mIsGKIOn==true) // GKI
				dataLimit = new XYSeries(seriesNames[i], 0);
			else // weight
				dataLimit = new XYSeries(seriesNames[i], 1);

			// Without GKI the GKI target gets no series or renderer, so the weight target becomes
			// series 0.
			if(i <= 0 && mIsGKIOn==false) {}//skip GKI
			else {

				XYSeriesRenderer rendererLimit = new XYSeriesRenderer();

				rendererLimit.setColor(colors[i]);
				rendererLimit.setLineWidth((float) mActivity.getFontScale() * 2);
				mRendererGW.addSeriesRenderer(rendererLimit);
				mDatasetGW.addSeries(dataLimit);
			}
		}

		Calendar sc = Calendar.getInstance();
		sc.setTimeInMillis(((long)range_weight[0]) * 1000);
		Calendar ec = Calendar.getInstance();

		ec.setTimeInMillis(((long)range_weight[1]) * 1000);

		while(sc.getTimeInMillis() <= (range_weight[1] * 1000)){
			long time = sc.getTimeInMillis() / 1000;
			// Because of that shift, series 0 gets the weight value when GKI is off and the GKI
			// value when it is on.
			if (mIsGKIOn==true) {
				mDatasetGW.getSeriesAt(0).add(time, vals.get(0).doubleValue());
				mDatasetGW.getSeriesAt(1).add(time, vals.get(1).doubleValue());
			} else {
				mDatasetGW.getSeriesAt(0).add(time, vals.get(1).doubleValue());
			}

			sc.add(Calendar.HOUR_OF_DAY, 1);
		}
	}
	
	
	/**
	 * Turns the glucose readings into an x by time, y by value series whose x is each reading's
	 * _createdate.
	 */
	private TimeSeries getDataLine() {
        TimeSeries line = new TimeSeries("LINE_GLUCOSE");

        for(int i=0; i<graph_data.size(); i++){
        	line.add(graph_data.get(i)._createdate, graph_data.get(i)._glucose_data);
        }
       
        return line;
	}

	private TimeSeries getDataLineKetone() {
		TimeSeries line = new TimeSeries("LINE_KETONE");

		for(int i=0; i<ketone_data.size(); i++){
			line.add(ketone_data.get(i)._createdate, ketone_data.get(i)._ketone_data);
		}

		return line;
	}

	private TimeSeries getDataLineGKI() {
		TimeSeries line = new TimeSeries("LINE_GKI");

		for(int i=0; i<gki_data.size(); i++){
			line.add(gki_data.get(i)._createdate, gki_data.get(i)._gki);
		}

		return line;
	}

	private TimeSeries getDataLineWeight() {
		TimeSeries line = new TimeSeries("LINE_WEIGHT");

		for(int i=0; i<weight_data.size(); i++){
			line.add(weight_data.get(i)._createdate, weight_data.get(i)._weight);
		}

		return line;
	}
	
	/**
	 * Adds the glucose line over the scatter points; the plain point style keeps it from drawing
	 * dots of its own.
	 */
	private void setDataLine(TimeSeries line) {
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
        mCurrentRenderer.setColor(mActivity.getResources().getColor(R.color.exceed_text));
        
        mCurrentRenderer.setLineWidth((float)mActivity.getFontScale()*3);
        mCurrentRenderer.setFillPoints(false);
        mCurrentRenderer.setPointStyle(PointStyle.POINT);
        mRendererGK.addSeriesRenderer(mCurrentRenderer);
        mDatasetGK.addSeries(line);
	}

	private void setDataLineKetone(TimeSeries line) {
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
		mCurrentRenderer.setColor(mActivity.getResources().getColor(R.color.target_line_ketone));

		mCurrentRenderer.setLineWidth((float)mActivity.getFontScale()*3);
		mCurrentRenderer.setFillPoints(false);
		mCurrentRenderer.setPointStyle(PointStyle.POINT);
		mRendererGK.addSeriesRenderer(mCurrentRenderer);
		mDatasetGK.addSeries(line);
	}

	private void setDataLineGKI(TimeSeries line) {
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
		mCurrentRenderer.setColor(mActivity.getResources().getColor(R.color.chart_line_gki));

		mCurrentRenderer.setLineWidth((float)mActivity.getFontScale()*3);
		mCurrentRenderer.setFillPoints(false);
		mCurrentRenderer.setPointStyle(PointStyle.POINT);
		mRendererGW.addSeriesRenderer(mCurrentRenderer);
		mDatasetGW.addSeries(line);
	}

	private void setDataLineWeight(TimeSeries line) {
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
		mCurrentRenderer.setColor(mActivity.getResources().getColor(R.color.target_line_weight));

		mCurrentRenderer.setLineWidth((float)mActivity.getFontScale()*3);
		mCurrentRenderer.setFillPoints(false);
		mCurrentRenderer.setPointStyle(PointStyle.POINT);
		mRendererGW.addSeriesRenderer(mCurrentRenderer);
		mDatasetGW.addSeries(line);
	}
	
	/**
	 * Splits glucose readings into four colored point series by band so each band can be told
	 * apart.
	 */
	public void setScatterData(TimeSeries orgData) {
		String[] seriesNames = {"GLUCOSE1", "GLUCOSE2", "GLUCOSE3", "GLUCOSE4"};
		List<List<Double>> glucoseXValues = new ArrayList<List<Double>>();
		List<List<Double>> glucoseYValues = new ArrayList<List<Double>>();
		glucoseXValues.add(new ArrayList<Double>());
		glucoseXValues.add(new ArrayList<Double>());
		glucoseXValues.add(new ArrayList<Double>());
		glucoseXValues.add(new ArrayList<Double>());
		glucoseYValues.add(new ArrayList<Double>());
		glucoseYValues.add(new ArrayList<Double>());
		glucoseYValues.add(new ArrayList<Double>());
		glucoseYValues.add(new ArrayList<Double>());

		for(int i = 0; i < orgData.getItemCount(); ++i) {
			// The bands here are open at getTargetH, so a reading equal to it is placed in the
			// fourth band, while calculateData counts it in the target band.
			if (orgData.getY(i) < mConfig.getGlucoseL()) {	//	under
				glucoseXValues.get(0).add(Double.valueOf(orgData.getX(i)));
				glucoseYValues.get(0).add(Double.valueOf(orgData.getY(i)));
			} else if (orgData.getY(i) >= mConfig.getGlucoseL() && orgData.getY(i) < mConfig.getTargetL()) {	//	low
				glucoseXValues.get(1).add(Double.valueOf(orgData.getX(i)));
				glucoseYValues.get(1).add(Double.valueOf(orgData.getY(i)));
			} else if (orgData.getY(i) >= mConfig.getTargetL() && orgData.getY(i) < mConfig.getTargetH()) {	//	target
				glucoseXValues.get(2).add(Double.valueOf(orgData.getX(i)));
				glucoseYValues.get(2).add(Double.valueOf(orgData.getY(i)));
			} else {	//	exceed
				glucoseXValues.get(3).add(Double.valueOf(orgData.getX(i)));
				glucoseYValues.get(3).add(Double.valueOf(orgData.getY(i)));
			}
		}

		int[] colors = { mActivity.getResources().getColor(R.color.very_low_line_glucose),
				mActivity.getResources().getColor(R.color.target_low_line_glucose),
				mActivity.getResources().getColor(R.color.inbounds_spot),
				mActivity.getResources().getColor(R.color.target_high_line_glucose)};
		
		// Only bands with readings get a series, so there can be zero to four; the tap handler
		// therefore relies on titles rather than exact indexes.
		for(int i = 0; i < 4; ++i) {
			if (glucoseXValues.get(i).size() > 0) {
				XYSeriesRenderer rendererLimit = new XYSeriesRenderer();
				rendererLimit.setColor(colors[i]);

				rendererLimit.setFillPoints(true);
				rendererLimit.setPointStyle(PointStyle.CIRCLE);
				mRendererGK.addSeriesRenderer(rendererLimit);
				XYSeries series = new XYSeries(seriesNames[i], 0);	//	yAxis
				List<Double> xVal = glucoseXValues.get(i);
				List<Double> yVal = glucoseYValues.get(i);
				for (int j = 0; j < xVal.size(); ++j) {
					series.add(xVal.get(j).doubleValue(), yVal.get(j).doubleValue());
				}
				mDatasetGK.addSeries(series);
			}
		}
	}
	/**
	 * Puts every ketone reading into one KETONE series on scale 1; the glucose chart's tap handler
	 * knows it by that title.
	 */
	public void setScatterDataKetone(TimeSeries orgData) {
		String[] seriesNames = {"KETONE"};
		List<List<Double>> ketoneXValues = new ArrayList<List<Double>>();
		List<List<Double>> ketoneYValues = new ArrayList<List<Double>>();
		ketoneXValues.add(new ArrayList<Double>());
		ketoneYValues.add(new ArrayList<Double>());


		for(int i = 0; i < orgData.getItemCount(); ++i) {
			ketoneXValues.get(0).add(Double.valueOf(orgData.getX(i)));
			ketoneYValues.get(0).add(Double.valueOf(orgData.getY(i)));
		}

		int[] colors = {mActivity.getResources().getColor(R.color.target_line_ketone)};

		for(int i = 0; i < 1; ++i) {
			if (ketoneXValues.get(i).size() > 0) {
				XYSeriesRenderer rendererLimit = new XYSeriesRenderer();
				rendererLimit.setColor(colors[i]);

				rendererLimit.setFillPoints(true);
				rendererLimit.setPointStyle(PointStyle.CIRCLE);
				rendererLimit.setLineWidth(5);
				mRendererGK.addSeriesRenderer(rendererLimit);
				// Scale 1 plots ketone against the right axis, whose range comes from
				// range_ketone.
				XYSeries series = new XYSeries(seriesNames[i], 1);	//	yAxis

				List<Double> xVal = ketoneXValues.get(i);
				List<Double> yVal = ketoneYValues.get(i);
				for (int j = 0; j < xVal.size(); ++j) {
					series.add(xVal.get(j).doubleValue(), yVal.get(j).doubleValue());
				}
				mDatasetGK.addSeries(series);
			}
		}
	}

	/**
	 * Puts every GKI reading into one GKI series on scale 0; the weight chart's tap handler knows
	 * it by that title.
	 */
	public void setScatterDataGKI(TimeSeries orgData) {
		String[] seriesNames = {"GKI"};
		List<List<Double>> gkiXValues = new ArrayList<List<Double>>();
		List<List<Double>> gkiYValues = new ArrayList<List<Double>>();
		gkiXValues.add(new ArrayList<Double>());
		gkiYValues.add(new ArrayList<Double>());


		for(int i = 0; i < orgData.getItemCount(); ++i) {
			gkiXValues.get(0).add(Double.valueOf(orgData.getX(i)));
			gkiYValues.get(0).add(Double.valueOf(orgData.getY(i)));
		}

		int[] colors = {mActivity.getResources().getColor(R.color.target_line_gki)};

		for(int i = 0; i < 1; ++i) {
			if (gkiXValues.get(i).size() > 0) {
				XYSeriesRenderer rendererLimit = new XYSeriesRenderer();
				rendererLimit.setColor(colors[i]);

				rendererLimit.setFillPoints(true);
				rendererLimit.setPointStyle(PointStyle.CIRCLE);
				rendererLimit.setLineWidth(5);
				mRendererGW.addSeriesRenderer(rendererLimit);
				XYSeries series = new XYSeries(seriesNames[i], 0);	//	yAxis

				List<Double> xVal = gkiXValues.get(i);
				List<Double> yVal = gkiYValues.get(i);
				for (int j = 0; j < xVal.size(); ++j) {
					series.add(xVal.get(j).doubleValue(), yVal.get(j).doubleValue());
				}
				mDatasetGW.addSeries(series);
			}
		}
	}

	/**
	 * Puts every weight reading into one WEIGHT series on scale 1, the right axis in both modes.
	 */
	public void setScatterDataWeight(TimeSeries orgData) {
		String[] seriesNames = {"WEIGHT"};
		List<List<Double>> weightXValues = new ArrayList<List<Double>>();
		List<List<Double>> weightYValues = new ArrayList<List<Double>>();
		weightXValues.add(new ArrayList<Double>());
		weightYValues.add(new ArrayList<Double>());


		for(int i = 0; i < orgData.getItemCount(); ++i) {
			weightXValues.get(0).add(Double.valueOf(orgData.getX(i)));
			weightYValues.get(0).add(Double.valueOf(orgData.getY(i)));
		}

		int[] colors = {mActivity.getResources().getColor(R.color.target_line_weight)};

		for(int i = 0; i < 1; ++i) {
			if (weightXValues.get(i).size() > 0) {
				XYSeriesRenderer rendererLimit = new XYSeriesRenderer();
				rendererLimit.setColor(colors[i]);

				rendererLimit.setFillPoints(true);
				rendererLimit.setPointStyle(PointStyle.CIRCLE);
				rendererLimit.setLineWidth(5);
				mRendererGW.addSeriesRenderer(rendererLimit);
				XYSeries series = new XYSeries(seriesNames[i], 1);	//	yAxis

				List<Double> xVal = weightXValues.get(i);
				List<Double> yVal = weightYValues.get(i);
				for (int j = 0; j < xVal.size(); ++j) {
					series.add(xVal.get(j).doubleValue(), yVal.get(j).doubleValue());
				}
				mDatasetGW.addSeries(series);
			}
		}
	}

	/**
	 * Replaces the glucose chart's x labels with dates in MM/dd, starting 12 hours after x min.
	 */
	private void replaceXLabelsGK(){
		mRendererGK.clearXTextLabels();
		Calendar sc = Calendar.getInstance();
		sc.setTimeInMillis(((long)range_glucose[0]) * 1000);
		Calendar ec = Calendar.getInstance();
		ec.setTimeInMillis(((long)range_glucose[1]) * 1000);

		// A one-day window, daysPeriod 0, gets a single date label.
		if(daysPeriod <= 0) {
			sc.add(Calendar.HOUR_OF_DAY, 12);
	        long time = sc.getTimeInMillis() / 1000;
	        mRendererGK.addXTextLabel(time, Util.getDate(time, "MM/dd"));

		}else {	//	date labels every period/7 days
			// Spacing is daysPeriod / 7 rounded, at least 1: 6 gives 1, 29 gives 4, 89 gives 13.
			int div = Math.round((float)daysPeriod / 7f);
			mLabelInterval = (div == 0) ? div + 1 : div;
			Util.log("interval=" + mLabelInterval);
			sc.add(Calendar.HOUR_OF_DAY, 12);

			do{
		        long time = sc.getTimeInMillis() / 1000;
		        // Labels at or past x max are skipped, so none lands on the right edge.
		        if (ec.after(sc)) {
					mRendererGK.addXTextLabel(time, Util.getDate(time, "MM/dd"));
				}
				sc.add(Calendar.DATE, mLabelInterval);
			}while(sc.getTimeInMillis() <= (range_glucose[1] * 1000));
		}
		
        // Turns off the automatic numeric labels so only the date labels show.
        mRendererGK.setXLabels(0);
	}
	/**
	 * Same labelling as replaceXLabelsGK on the weight chart's range; both write mLabelInterval.
	 */
	private void replaceXLabelsGW(){
		mRendererGW.clearXTextLabels();
		Calendar sc = Calendar.getInstance();
		sc.setTimeInMillis(((long)range_weight[0]) * 1000);
		Calendar ec = Calendar.getInstance();
		ec.setTimeInMillis(((long)range_weight[1]) * 1000);
		
		
		if(daysPeriod <= 0) {
			sc.add(Calendar.HOUR_OF_DAY, 12);
	        long time = sc.getTimeInMillis() / 1000;
	        mRendererGW.addXTextLabel(time, Util.getDate(time, "MM/dd"));

		}else {	//	date labels every period/7 days
			int div = Math.round((float)daysPeriod / 7f);
			mLabelInterval = (div == 0) ? div + 1 : div;
			Util.log("interval=" + mLabelInterval);
			sc.add(Calendar.HOUR_OF_DAY, 12);

			do{
		        long time = sc.getTimeInMillis() / 1000;
		        if (ec.after(sc)) {
					mRendererGW.addXTextLabel(time, Util.getDate(time, "MM/dd"));
				}
				sc.add(Calendar.DATE, mLabelInterval);
			}while(sc.getTimeInMillis() <= (range_weight[1] * 1000));
		}
		
        mRendererGW.setXLabels(0);
	}
	
	/**
	 * Shows the statistics from calculateData and works out ketone and GKI figures directly from
	 * the query results.
	 */
	private void setStatView(){
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL){
		
			mTxtAvgGlucose.setText(glucose_data[0] != 0 ?
					Long.toString(Math.round(glucose_data[0])) : "-");
			// With two or more readings the deviation is shown even when it is 0; with fewer, a 0
			// shows as "-".
			if(tot_count[0] + tot_count[1] + tot_count[2] + tot_count[3] >= 2)
				mTxtDeviationGlucose.setText(Long.toString(Math.round(glucose_data[1]))
				);
			else
				mTxtDeviationGlucose.setText(glucose_data[1] != 0 ?
						Long.toString(Math.round(glucose_data[1])) : "-");
			mTxtPreMeal.setText(glucose_data[2] != 0 ?
					Long.toString(Math.round(glucose_data[2])) : "-");
			mTxtPostMeal.setText(glucose_data[3] != 0 ?
					Long.toString(Math.round(glucose_data[3])) : "-");
		
		}else{
		
			mTxtAvgGlucose.setText(glucose_data[0] != 0 ?
					String.format("%.1f", glucose_data[0]) : "-");
			if(tot_count[0] + tot_count[1] + tot_count[2] + tot_count[3] >= 2)
				mTxtDeviationGlucose.setText(String.format("%.1f", glucose_data[1])
				);
			else
				mTxtDeviationGlucose.setText(glucose_data[1] != 0 ?
						String.format("%.1f", glucose_data[1]) : "-");
			mTxtPreMeal.setText(glucose_data[2] != 0 ?
					String.format("%.1f", glucose_data[2]) : "-");
			mTxtPostMeal.setText(glucose_data[3] != 0 ?
					String.format("%.1f", glucose_data[3]) : "-");
		
		}


		double sum = 0.0;
		double avg = 0.0;

		// The average is rounded to one decimal before the deviation is taken around it.
		for(GlucoseData gd:ketone_data){
			sum += gd._ketone_data;
		}

		// With no ketone readings this is 0.0 / 0, which is NaN and never shown, because the size
		// check puts "-" in its place.
		avg = sum / ketone_data.size();
		avg = Math.round(avg * 10) / 10.0;

		mTxtAvgKetone.setText((ketone_data.size() > 0) ? String.format("%.1f",
				avg) : "-");

		// Population deviation: readings 0.4 and 0.6 give mean 0.5, squared deviations summing to
		// 0.02, 0.02 / 2 = 0.01 and a square root of 0.1.
		sum = 0.0;
		for(GlucoseData gd:ketone_data){
			sum += ((gd._ketone_data - avg) * (gd._ketone_data - avg));

		}

		double deviation = 0.0;
		deviation = Math.sqrt(sum / ketone_data.size());
		deviation = Math.round(deviation * 10) / 10.0;
		mTxtDeviationKetone.setText((ketone_data.size() > 0) ? String.format("%.1f",
				deviation) : "-");

		// Same averaging and deviation as ketone, done only in GKI mode since gki_data is queried
		// only then.
		if (mIsGKIOn==true) {
			sum = 0.0;
			avg = 0.0;

			for (GlucoseData gd : gki_data) {
				sum += gd._gki;
			}

			avg = sum / gki_data.size();
			avg = Math.round(avg * 10) / 10.0;

			mTxtAvgGKI.setText((gki_data.size() > 0) ? String.format("%.1f",
					avg) : "-");

			sum = 0.0;
			for (GlucoseData gd : gki_data) {
				sum += ((gd._gki - avg) * (gd._gki - avg));

			}

			deviation = 0.0;
			deviation = Math.sqrt(sum / gki_data.size());
			deviation = Math.round(deviation * 10) / 10.0;
			mTxtDeviationGKI.setText((gki_data.size() > 0) ? String.format("%.1f",
					deviation) : "-");
		}

		// Readings per day over daysPeriod + 1 days to one decimal: 20 readings over 7 days gives
		// 200 / 7 = 28.57, rounded to 29, shown as 2.9.
		mTxtMeasurementCountGlucose.setText(String.format("%.1f", Math.round((double)graph_data.size() * 10 / (double)(daysPeriod + 1)) / 10.0));
		mTxtMeasurementCountKetone.setText(String.format("%.1f", Math.round((double)ketone_data.size() * 10 / (double)(daysPeriod + 1)) / 10.0));
		int preCnt = pre_count[0] + pre_count[1] + pre_count[2] + pre_count[3];
		int postCnt = post_count[0] + post_count[1] + post_count[2] + post_count[3];
		mTxtPremealCount.setText("(" + Integer.toString(preCnt) + ")");
		mTxtPostmealCount.setText("(" + Integer.toString(postCnt) + ")");
		mTxtOverallCount.setText("(" + Integer.toString(graph_data.size()) + ")");

		mTxtTotCount[0].setText(Integer.toString(tot_count[0]));
		mTxtTotCount[1].setText(Integer.toString(tot_count[1]));
		mTxtTotCount[2].setText(Integer.toString(tot_count[2]));
		mTxtTotCount[3].setText(Integer.toString(tot_count[3]));
		// Percentages show as whole numbers in brackets, rounded half up.
		mTxtTotProbability[0].setText("(" + Long.toString(Math.round(tot_probability[0])) + "%)");
		mTxtTotProbability[1].setText("(" + Long.toString(Math.round(tot_probability[1])) + "%)");
		mTxtTotProbability[2].setText("(" + Long.toString(Math.round(tot_probability[2])) + "%)");
		mTxtTotProbability[3].setText("(" + Long.toString(Math.round(tot_probability[3])) + "%)");

		mTxtPreCount[0].setText(Integer.toString(pre_count[0]));
		mTxtPreCount[1].setText(Integer.toString(pre_count[1]));
		mTxtPreCount[2].setText(Integer.toString(pre_count[2]));
		mTxtPreCount[3].setText(Integer.toString(pre_count[3]));
		mTxtPreProbability[0].setText("(" + Long.toString(Math.round(pre_probability[0])) + "%)");
		mTxtPreProbability[1].setText("(" + Long.toString(Math.round(pre_probability[1])) + "%)");
		mTxtPreProbability[2].setText("(" + Long.toString(Math.round(pre_probability[2])) + "%)");
		mTxtPreProbability[3].setText("(" + Long.toString(Math.round(pre_probability[3])) + "%)");

		mTxtPostCount[0].setText(Integer.toString(post_count[0]));
		mTxtPostCount[1].setText(Integer.toString(post_count[1]));
		mTxtPostCount[2].setText(Integer.toString(post_count[2]));
		mTxtPostCount[3].setText(Integer.toString(post_count[3]));
		mTxtPostProbability[0].setText("(" + Long.toString(Math.round(post_probability[0])) + "%)");
		mTxtPostProbability[1].setText("(" + Long.toString(Math.round(post_probability[1])) + "%)");
		mTxtPostProbability[2].setText("(" + Long.toString(Math.round(post_probability[2])) + "%)");
		mTxtPostProbability[3].setText("(" + Long.toString(Math.round(post_probability[3])) + "%)");
	}

	/**
	 * Only the title bar changes with orientation; the activity's menu visibility is passed on in
	 * onResume.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			mLayoutTitle.setVisibility(View.VISIBLE);
		}else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			mLayoutTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Subject is family name, then name, then a fixed string resource, with a missing name left
	 * out.
	 */
	private String getSubject(){

		return new StringBuffer(mConfig._family_name != null?mConfig._family_name:"")
				.append(mConfig._name != null ? mConfig._name : "")
				.append(mActivity.getResources().getString(R.string.Email_2))
				.toString();
	}
	
	/**
	 * The PNG path holds the user's name and the window dates, so each window writes its own file;
	 * getDownFile supplies the folder.
	 */
	private String getCaptureFile() {
		return new StringBuffer(Util.getDownFile(""))
				.append(mConfig._family_name != null ? mConfig._family_name : "")
				.append(mConfig._name != null ? mConfig._name : "")
				.append(mActivity.getResources().getString(R.string.Email_2))
				.append("_")
				.append(fromto[0])
				.append("-")
				.append(fromto[1])
				.append(".png")
				.toString();
	}

	/**
	 * Copies the header and every statistic into the off-screen report; it reads the arrays filled
	 * by the last display pass, so display must have run first.
	 */
	private void setScreenshotView(){
		mTxtScreenshotPeriod.setText(Util.getLocaleDate(mActivity, fromto[0]) + " ~ " + Util.getLocaleDate(mActivity, fromto[1]));
		mTxtScreenshotName.setText(mActivity.getResources().getString(R.string.USER_NAME) + " : " + mConfig._family_name + mConfig._name);
		mTxtScreenshotBirthday.setText(mActivity.getResources().getString(R.string.USER_BIRTHDAY) + " : " + Util.getDate(mActivity, mConfig._birthday));
		mTxtScreenshotGender.setText(mActivity.getResources().getString(R.string.USER_SEX) + " : " 
							 + ("M".equals(mConfig._gender) ? mActivity.getResources().getString(R.string.MALE) : mActivity.getResources().getString(R.string.FEMALE)));
		if(mConfig._glucose_unit == UNIT.GLUCOSE.MGDL){

			mTxtAvgGlucoseScreenshot.setText(glucose_data[0] != 0 ?
					Long.toString(Math.round(glucose_data[0])) : "-");
			if(tot_count[0] + tot_count[1] + tot_count[2] + tot_count[3] >= 2)
				mTxtDeviationGlucoseScreenshot.setText(Long.toString(Math.round(glucose_data[1]))
				);
			else
				mTxtDeviationGlucoseScreenshot.setText(glucose_data[1] != 0 ?
						Long.toString(Math.round(glucose_data[1])) : "-");
			mTxtPreMealScreenshot.setText(glucose_data[2] != 0 ?
					Long.toString(Math.round(glucose_data[2])) : "-");
			mTxtPostMealScreenshot.setText(glucose_data[3] != 0 ?
					Long.toString(Math.round(glucose_data[3])) : "-");
		
		}else{
		
			mTxtAvgGlucoseScreenshot.setText(glucose_data[0] != 0 ?
					String.format("%.1f", glucose_data[0]) : "-");
			if(tot_count[0] + tot_count[1] + tot_count[2] + tot_count[3] >= 2)
				mTxtDeviationGlucoseScreenshot.setText(String.format("%.1f", glucose_data[1])
				);
			else
				mTxtDeviationGlucoseScreenshot.setText(glucose_data[1] != 0 ?
						String.format("%.1f", glucose_data[1]) : "-");
			mTxtPreMealScreenshot.setText(glucose_data[2] != 0 ?
					String.format("%.1f", glucose_data[2]) : "-");
			mTxtPostMealScreenshot.setText(glucose_data[3] != 0 ?
					String.format("%.1f", glucose_data[3]) : "-");
		
		}

		double sum = 0.0;
		double avg = 0.0;

		for(GlucoseData gd:ketone_data){
			sum += gd._ketone_data;
		}

		avg = sum / ketone_data.size();
		avg = Math.round(avg * 10) / 10.0;

		mTxtAvgKetoneScreenshot.setText((ketone_data.size() > 0) ? String.format("%.1f",
				avg) : "-");

		sum = 0.0;
		for(GlucoseData gd:ketone_data){
			sum += ((gd._ketone_data - avg) * (gd._ketone_data - avg));

		}

		double deviation = 0.0;
		deviation = Math.sqrt(sum / ketone_data.size());
		deviation = Math.round(deviation * 10) / 10.0;
		mTxtDeviationKetoneScreenshot.setText((ketone_data.size() > 0) ? String.format("%.1f",
				deviation) : "-");

		if (mIsGKIOn==true) {
			sum = 0.0;
			avg = 0.0;

			for (GlucoseData gd : gki_data) {
				sum += gd._gki;
			}

			avg = sum / gki_data.size();
			avg = Math.round(avg * 10) / 10.0;

			mTxtAvgGKIScreenshot.setText((gki_data.size() > 0) ? String.format("%.1f",
					avg) : "-");

			sum = 0.0;
			for (GlucoseData gd : gki_data) {
				sum += ((gd._gki - avg) * (gd._gki - avg));

			}

			deviation = 0.0;
			deviation = Math.sqrt(sum / gki_data.size());
			deviation = Math.round(deviation * 10) / 10.0;
			mTxtDeviationGKIScreenshot.setText((gki_data.size() > 0) ? String.format("%.1f",
					deviation) : "-");
		}

		// Same per-day figure as setStatView, printed with String.valueOf instead of
		// String.format.
		mTxtMeasurementCountGlucoseScreenshot.setText(String.valueOf(Math.round((double)graph_data.size() * 10 / (double)(daysPeriod + 1)) / 10.0));
		mTxtMeasurementCountKetoneScreenshot.setText(String.valueOf(Math.round((double)ketone_data.size() * 10 / (double)(daysPeriod + 1)) / 10.0));
		int preCnt = pre_count[0] + pre_count[1] + pre_count[2] + pre_count[3];
		int postCnt = post_count[0] + post_count[1] + post_count[2] + post_count[3];
		mTxtPremealCountScreenshot.setText("(" + Integer.toString(preCnt) + ")");
		mTxtPostmealCountScreenshot.setText("(" + Integer.toString(postCnt) + ")");
		mTxtOverallCountScreenshot.setText("(" + Integer.toString(graph_data.size()) + ")");

		mTxtTotCountScreenshot[0].setText(Integer.toString(tot_count[0]));
		mTxtTotCountScreenshot[1].setText(Integer.toString(tot_count[1]));
		mTxtTotCountScreenshot[2].setText(Integer.toString(tot_count[2]));
		mTxtTotCountScreenshot[3].setText(Integer.toString(tot_count[3]));
		mTxtTotProbabilityScreenshot[0].setText("(" + Long.toString(Math.round(tot_probability[0])) + "%)");
		mTxtTotProbabilityScreenshot[1].setText("(" + Long.toString(Math.round(tot_probability[1])) + "%)");
		mTxtTotProbabilityScreenshot[2].setText("(" + Long.toString(Math.round(tot_probability[2])) + "%)");
		mTxtTotProbabilityScreenshot[3].setText("(" + Long.toString(Math.round(tot_probability[3])) + "%)");

		mTxtPreCountScreenshot[0].setText(Integer.toString(pre_count[0]));
		mTxtPreCountScreenshot[1].setText(Integer.toString(pre_count[1]));
		mTxtPreCountScreenshot[2].setText(Integer.toString(pre_count[2]));
		mTxtPreCountScreenshot[3].setText(Integer.toString(pre_count[3]));
		mTxtPreProbabilityScreenshot[0].setText("(" + Long.toString(Math.round(pre_probability[0])) + "%)");
		mTxtPreProbabilityScreenshot[1].setText("(" + Long.toString(Math.round(pre_probability[1])) + "%)");
		mTxtPreProbabilityScreenshot[2].setText("(" + Long.toString(Math.round(pre_probability[2])) + "%)");
		mTxtPreProbabilityScreenshot[3].setText("(" + Long.toString(Math.round(pre_probability[3])) + "%)");

		mTxtPostCountScreenshot[0].setText(Integer.toString(post_count[0]));
		mTxtPostCountScreenshot[1].setText(Integer.toString(post_count[1]));
		mTxtPostCountScreenshot[2].setText(Integer.toString(post_count[2]));
		mTxtPostCountScreenshot[3].setText(Integer.toString(post_count[3]));
		mTxtPostProbabilityScreenshot[0].setText("(" + Long.toString(Math.round(post_probability[0])) + "%)");
		mTxtPostProbabilityScreenshot[1].setText("(" + Long.toString(Math.round(post_probability[1])) + "%)");
		mTxtPostProbabilityScreenshot[2].setText("(" + Long.toString(Math.round(post_probability[2])) + "%)");
		mTxtPostProbabilityScreenshot[3].setText("(" + Long.toString(Math.round(post_probability[3])) + "%)");
		
	}

	/**
	 * Renders the off-screen report at its natural size into a bitmap, writes it as a PNG, and
	 * returns the path, or null when the file can't be written.
	 */
	private String getScreenViewBitmap(){
		mViewScreenshot.setDrawingCacheEnabled(true);
		
		// Unspecified specs let the view measure to its full content size even though it isn't
		// laid out on screen.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
		mViewScreenshot.measure(widthSpec, heightSpec);
		mViewScreenshot.layout(0, 0, mViewScreenshot.getMeasuredWidth(), mViewScreenshot.getMeasuredHeight());
		mViewScreenshot.buildDrawingCache(true);
		
		// ARGB_8888 keeps full color and alpha; the bitmap is as large as the measured view.
		Bitmap capview = Bitmap.createBitmap(mViewScreenshot.getMeasuredWidth(), mViewScreenshot.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(capview);
		mViewScreenshot.draw(canvas);
		
		String file = getCaptureFile();
		FileOutputStream output = null;
		try{
			output = new FileOutputStream(file);
	        // PNG is lossless, so the quality argument of 100 has no effect.
	        capview.compress(Bitmap.CompressFormat.PNG, 100, output);
		}catch(Exception e){
			// On failure the caller gets null, and sendReport then skips sharing.
			return null;
		}finally{
			try{ if(output != null) output.close(); } catch(Exception e) {};
		}
		
		mViewScreenshot.setDrawingCacheEnabled(false);
		return file;
	}

	/**
	 * Handles request code 1, the code checkAndRequestPermission uses: full approval sends the
	 * report, and a denial leads to either a settings dialog or a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// When several permissions were asked for, every one must be granted before the
				// report is sent.
				if (permissions.length > 1) {  // Both requested
					boolean bReqPermissionsResult = true;

					for (int i = 0; i < grantResults.length; i++) {
						if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
							bReqPermissionsResult = false;
						}
					}
					if (bReqPermissionsResult) {
						sendReport();
					}
					else {	// Still not granted. Check if they denied permission along with Never Ask Again box
						// After a denial, shouldShowRequestPermissionRationale returns false when
						// the system won't ask again, so the user is offered the app's settings
						// screen instead.
						if (!shouldShowRequestPermissionRationale(permissions[0]) || !shouldShowRequestPermissionRationale(permissions[1])) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
							dialog.setTitle(mActivity.getString(R.string.permission_required))
									.setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg,
											mActivity.getString(R.string.camera), mActivity.getString(R.string.CAMERA) + ", " + mActivity.getString(R.string.storage)))
									.setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.parse("package:" + mActivity.getPackageName());
											intent.setData(uri);
											mActivity.startActivity(intent);
										}
									})
									.setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									})
									.setCancelable(false).create().show();
						}
						else {
							Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.camera), mActivity.getString(R.string.CAMERA) + ", " + mActivity.getString(R.string.storage)));
						}
					}
				}
				else if (permissions.length > 0 && (!(grantResults.length > 0) || ((grantResults.length > 0) && !(grantResults[0] == PackageManager.PERMISSION_GRANTED)))) { // Permission Denied for storage
					// A single denied permission, or an empty result from a cancelled request,
					// gets the same choice with wording about storage.
					if (!shouldShowRequestPermissionRationale(permissions[0])) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setTitle(mActivity.getString(R.string.permission_required))
								.setMessage(mActivity.getString(R.string.forcefully_denied_permission_msg, mActivity.getString(R.string.REPORT_SEND), mActivity.getString(R.string.storage)))
								.setPositiveButton(mActivity.getString(R.string.settings), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.parse("package:" + mActivity.getPackageName());
										intent.setData(uri);
										mActivity.startActivity(intent);
									}
								})
								.setNegativeButton(mActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								})
								.setCancelable(false).create().show();
					}
					else {
						Util.showToast(mActivity.getApplicationContext(), mActivity.getString(R.string.allow_permission_required, mActivity.getString(R.string.REPORT_SEND), mActivity.getString(R.string.storage)));
					}
				}
				else if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {  // Valid Permission Granted
					// A single granted permission sends the report right away.
					sendReport();
				}
				break;
		}
	}

	/**
	 * Returns true when every listed permission is already granted; otherwise it asks for the
	 * missing ones with code 1 and returns false, and the answer comes through
	 * onRequestPermissionsResult. It expects at least one permission.
	 */
	public boolean checkAndRequestPermission(String permissions[]) {
		boolean checkPermission = true;
		if (permissions.length > 1) {
			ArrayList<String> requiredPermissions = new ArrayList<String>();
			for (String permission:permissions) {
				if (PermissionChecker.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
					// Both branches request the permission, so a missing permission is asked for
					// again whether or not a rationale would be shown.
					if (shouldShowRequestPermissionRationale(permission)) // Should provide explanation
						requiredPermissions.add(permission);
					else // User selected Never Ask Again, so manually ask (Request permission anyway)
						requiredPermissions.add(permission);
					checkPermission = false;
				}
			}
			if (requiredPermissions.size() > 0) {
				ActivityCompat.requestPermissions(mActivity, requiredPermissions.toArray(new String[0]), 1);
			}
		}
		else {
			// With one permission the same check runs without building a list.
			if (PermissionChecker.checkSelfPermission(mActivity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(permissions[0])) {
					ActivityCompat.requestPermissions(mActivity, new String[] {permissions[0]}, 1);
				}
				else
					ActivityCompat.requestPermissions(mActivity, new String[] {permissions[0]}, 1);
				checkPermission = false;
			}
		}

		return checkPermission;
	}
}
