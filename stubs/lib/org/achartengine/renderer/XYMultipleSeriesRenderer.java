package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for AChartEngine's XYMultipleSeriesRenderer: the settings of one XY chart and its visible range.
 * Each Y scale has its own range {xMin, xMax, yMin, yMax}; a value not set is NaN and the view then fits the data.
 * A zoom or pan of the GraphicalView moves the X range of every scale. Settings that the stand-in's plain drawing
 * does not show are accepted and not kept (see the end of the class).
 */
public class XYMultipleSeriesRenderer {
	private final double[][] mRanges;
	private final int[] mYLabelsColors;
	private final Paint.Align[] mYAxisAligns;
	private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private int[] mMargins = { 20, 30, 10, 20 };
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;
	private int mAxesColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private boolean mShowAxes = true;
	private boolean mShowLabels = true;
	private float mLabelsTextSize = 10;
	private int mYLabels = 5;
	private float mPointSize = 3;
	private boolean mPanXEnabled = true;
	private boolean mZoomXEnabled = true;
	private double[] mPanLimits;
	private double[] mZoomLimits;

	public XYMultipleSeriesRenderer() {
		this(1);
	}

	public XYMultipleSeriesRenderer(int scaleNumber) {
		mRanges = new double[scaleNumber][4];
		mYLabelsColors = new int[scaleNumber];
		mYAxisAligns = new Paint.Align[scaleNumber];
		for (int i = 0; i < scaleNumber; i++) {
			Arrays.fill(mRanges[i], Double.NaN);
			mYLabelsColors[i] = Color.LTGRAY;
			mYAxisAligns[i] = Paint.Align.LEFT;
		}
	}

	public int getScalesCount() {
		return mRanges.length;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mSeriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mSeriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mSeriesRenderers.get(index);
	}

	/** Range of a scale: {xMin, xMax, yMin, yMax}, NaN where not set. */
	public double[] getRange(int scale) {
		return mRanges[scale].clone();
	}

	public void setRange(double[] range) {
		setRange(range, 0);
	}

	public void setRange(double[] range, int scale) {
		System.arraycopy(range, 0, mRanges[scale], 0, 4);
	}

	public double getXAxisMin() {
		return mRanges[0][0];
	}

	public double getXAxisMax() {
		return mRanges[0][1];
	}

	public void setXAxisMin(double min) {
		setXAxisMin(min, 0);
	}

	public void setXAxisMin(double min, int scale) {
		mRanges[scale][0] = min;
	}

	public void setXAxisMax(double max) {
		setXAxisMax(max, 0);
	}

	public void setXAxisMax(double max, int scale) {
		mRanges[scale][1] = max;
	}

	public void setYAxisMin(double min) {
		setYAxisMin(min, 0);
	}

	public void setYAxisMin(double min, int scale) {
		mRanges[scale][2] = min;
	}

	public void setYAxisMax(double max) {
		setYAxisMax(max, 0);
	}

	public void setYAxisMax(double max, int scale) {
		mRanges[scale][3] = max;
	}

	/** Limits {xMin, xMax, yMin, yMax} of panning, or null. */
	public double[] getPanLimits() {
		return mPanLimits;
	}

	public void setPanLimits(double[] limits) {
		mPanLimits = limits.clone();
	}

	/** Limits {xMin, xMax, yMin, yMax} of zooming, or null. */
	public double[] getZoomLimits() {
		return mZoomLimits;
	}

	public void setZoomLimits(double[] limits) {
		mZoomLimits = limits.clone();
	}

	public boolean isPanXEnabled() {
		return mPanXEnabled;
	}

	public void setPanEnabled(boolean x, boolean y) {
		mPanXEnabled = x;
	}

	public boolean isZoomXEnabled() {
		return mZoomXEnabled;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		mZoomXEnabled = x;
	}

	public int[] getMargins() {
		return mMargins;
	}

	/** Margins around the plot area: {top, left, bottom, right}. */
	public void setMargins(int[] margins) {
		mMargins = margins.clone();
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public boolean isShowAxes() {
		return mShowAxes;
	}

	public void setShowAxes(boolean show) {
		mShowAxes = show;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return mYLabelsColors[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColors[scale] = color;
	}

	public Paint.Align getYAxisAlign(int scale) {
		return mYAxisAligns[scale];
	}

	/** Side of the plot (LEFT or RIGHT) where the labels of a Y scale are drawn. */
	public void setYAxisAlign(Paint.Align align, int scale) {
		mYAxisAligns[scale] = align;
	}

	public int getYLabels() {
		return mYLabels;
	}

	/** Number of steps between Y labels. */
	public void setYLabels(int count) {
		mYLabels = count;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public synchronized Map<Double, String> getXTextLabels() {
		return new TreeMap<Double, String>(mXTextLabels);
	}

	public synchronized void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public synchronized void clearXTextLabels() {
		mXTextLabels.clear();
	}

	// Not drawn by this stand-in: numeric X labels, label padding and alignment, legend, grid, titles.
	public void setXLabels(int count) {}
	public void setXLabelsPadding(float padding) {}
	public void setXLabelsAlign(Paint.Align align) {}
	public void setYLabelsPadding(float padding) {}
	public void setYLabelsAlign(Paint.Align align) {}
	public void setYLabelsAlign(Paint.Align align, int scale) {}
	public void setLabelsColor(int color) {}
	public void setShowLegend(boolean show) {}
	public void setShowGridX(boolean show) {}
	public void setShowGridY(boolean show) {}
	public void setAxisTitleTextSize(float size) {}
	public void setXRoundedLabels(boolean rounded) {}
	public void setXTitle(String title) {}
	public void setYTitle(String title) {}
	public void setClickEnabled(boolean enabled) {}
}
