package org.achartengine.model;

/** Stands in for AChartEngine's SeriesSelection: the series (index in the dataset) and point a touch picked. */
public class SeriesSelection {
	private final int mSeriesIndex;
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(int seriesIndex, double xValue, double value) {
		mSeriesIndex = seriesIndex;
		mXValue = xValue;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
