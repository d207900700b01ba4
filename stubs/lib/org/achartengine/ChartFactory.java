package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

/** Stands in for AChartEngine's ChartFactory: makes the view of a combined XY chart. */
public class ChartFactory {
	/** types[i] is "Line" or "Scatter" for the i-th series; the dataset needs one series renderer per series. */
	public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types) {
		if (dataset.getSeriesCount() != renderer.getSeriesRendererCount() || types.length != dataset.getSeriesCount()) {
			throw new IllegalArgumentException("one renderer and one type per series");
		}
		return new GraphicalView(context, dataset, renderer, types);
	}
}
