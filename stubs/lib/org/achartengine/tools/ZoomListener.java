package org.achartengine.tools;

/** Stands in for AChartEngine's ZoomListener: told after each zoom of a GraphicalView. */
public interface ZoomListener {
	void zoomApplied(ZoomEvent e);

	void zoomReset();
}
