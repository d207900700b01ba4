package org.achartengine.chart;

/** Stands in for AChartEngine's PointStyle: how the points of a series are marked. */
public enum PointStyle {
	POINT, CIRCLE
}
