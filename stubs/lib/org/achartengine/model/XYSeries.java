package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for AChartEngine's XYSeries: a titled list of (x, y) points, kept in x order, drawn against the
 * Y scale scaleNumber of the renderer.
 */
public class XYSeries {
	private final String mTitle;
	private final int mScaleNumber;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public XYSeries(String title, int scaleNumber) {
		mTitle = title;
		mScaleNumber = scaleNumber;
	}

	public synchronized void add(double x, double y) {
		int i = mX.size();
		while (i > 0 && mX.get(i - 1) > x) {
			i--;
		}
		mX.add(i, x);
		mY.add(i, y);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getScaleNumber() {
		return mScaleNumber;
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}
}
