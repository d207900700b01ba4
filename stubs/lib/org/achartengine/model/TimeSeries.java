package org.achartengine.model;

/** Stands in for AChartEngine's TimeSeries: an XYSeries on the first scale whose x values are times. */
public class TimeSeries extends XYSeries {
	public TimeSeries(String title) {
		super(title, 0);
	}
}
