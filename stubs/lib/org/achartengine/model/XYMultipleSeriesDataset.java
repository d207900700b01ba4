package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Stands in for AChartEngine's XYMultipleSeriesDataset: the series of one chart, in drawing order. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
