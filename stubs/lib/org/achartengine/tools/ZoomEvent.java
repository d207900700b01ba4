package org.achartengine.tools;

/** Stands in for AChartEngine's ZoomEvent: one zoom step of a GraphicalView. */
public class ZoomEvent {
	private final boolean mZoomIn;

	public ZoomEvent(boolean zoomIn) {
		mZoomIn = zoomIn;
	}

	public boolean isZoomIn() {
		return mZoomIn;
	}
}
