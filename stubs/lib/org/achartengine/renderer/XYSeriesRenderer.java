/*
 * Holds one series' drawing settings: color, line width, point fill and point style.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import android.graphics.Color;

/** Stands in for AChartEngine's XYSeriesRenderer: how one series is drawn. */
public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private float mLineWidth = 1;
	private boolean mFillPoints;
	private PointStyle mPointStyle = PointStyle.POINT;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
