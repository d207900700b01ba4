/*
 * The renderer is the state shared by every path here: touches pan or pinch-zoom by writing new X
 * bounds into it for each scale, while drawing and picking read those bounds back through range(),
 * which fills any unset bound from the data.
 */
package org.achartengine;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for AChartEngine's GraphicalView, a chart drawn by its renderer. This plain view draws the axes, the
 * X text labels, Y labels per scale, and each series as a line ("Line") or as points ("Scatter") in the plot area
 * inside the renderer's margins. It keeps the last touched position for getCurrentSeriesAndPoint(), pans the X
 * range with one finger and zooms it with two (where the renderer allows it, within its pan and zoom limits), and
 * tells the zoom listeners after each zoom step.
 */
public class GraphicalView extends View {
	/** How far (in pixels) from a point a touch still picks it. */
	private static final float PICK_DISTANCE = 30;

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final String[] mTypes;
	private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTouchX = Float.NaN, mTouchY = Float.NaN, mLastX;
	private boolean mMoved, mPinched;

	/**
	 * Unlike AChartEngine, whose view is built public from a chart object, this constructor is
	 * package-private and takes the dataset, renderer and one chart type per series.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mTypes = types.clone();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX());
				return true;
			}
		});
		mScaleDetector.setQuickScaleEnabled(false);
	}

	/**
	 * onButtons is ignored because this view has no zoom buttons, whereas AChartEngine's view,
	 * when onButtons is true, also tells the listener about zooms made with its zoom buttons.
	 */
	public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
		if (onPinch) {
			mZoomListeners.add(listener);
		}
	}

	public void repaint() {
		postInvalidate();
	}

	/** The point nearest to the last touch, within PICK_DISTANCE on the screen, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		SeriesSelection picked = null;
		float best = PICK_DISTANCE * PICK_DISTANCE;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			double[] range = range(series.getScaleNumber());
			for (int k = 0; k < series.getItemCount(); k++) {
				float dx = screenX(series.getX(k), range) - mTouchX;
				float dy = screenY(series.getY(k), range) - mTouchY;
				if (dx * dx + dy * dy <= best) {
					best = dx * dx + dy * dy;
					picked = new SeriesSelection(i, series.getX(k), series.getY(k));
				}
			}
		}
		return picked;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRenderer.isZoomXEnabled()) {
			mScaleDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchX = mLastX = event.getX();
			mTouchY = event.getY();
			mMoved = mPinched = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMoved = mPinched = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPinched && mRenderer.isPanXEnabled()
					&& (mMoved || Math.abs(event.getX() - mTouchX) > mTouchSlop)) {
				mMoved = true;
				pan(mLastX - event.getX());
			}
			mLastX = event.getX();
			break;
		}
		if (mMoved) {
			// a pan or a zoom is no click
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		super.onTouchEvent(event);
		return true;
	}

	private void pan(float pixels) {
		double[] limits = mRenderer.getPanLimits();
		for (int scale = 0; scale < mRenderer.getScalesCount(); scale++) {
			double[] r = range(scale);
			double shift = pixels * (r[1] - r[0]) / plotWidth();
			if (limits != null) {
				shift = Math.max(Math.min(shift, limits[1] - r[1]), limits[0] - r[0]);
			}
			mRenderer.setXAxisMin(r[0] + shift, scale);
			mRenderer.setXAxisMax(r[1] + shift, scale);
		}
		invalidate();
	}

	private void zoom(float factor, float focusX) {
		if (factor == 1) {
			return;
		}
		double[] limits = mRenderer.getZoomLimits();
		for (int scale = 0; scale < mRenderer.getScalesCount(); scale++) {
			double[] r = range(scale);
			double focus = r[0] + (focusX - left()) * (r[1] - r[0]) / plotWidth();
			double min = focus - (focus - r[0]) / factor;
			double max = focus + (r[1] - focus) / factor;
			if (limits != null) {
				min = Math.max(min, limits[0]);
				max = Math.min(max, limits[1]);
			}
			mRenderer.setXAxisMin(min, scale);
			mRenderer.setXAxisMax(max, scale);
		}
		invalidate();
		ZoomEvent event = new ZoomEvent(factor > 1);
		for (ZoomListener listener : new ArrayList<ZoomListener>(mZoomListeners)) {
			listener.zoomApplied(event);
		}
	}

	/** The renderer's range of a scale, with what it leaves open fitted to the data of that scale. */
	private double[] range(int scale) {
		double[] r = mRenderer.getRange(scale);
		double[] fit = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int k = 0; series.getScaleNumber() == scale && k < series.getItemCount(); k++) {
				fit[0] = Math.min(fit[0], series.getX(k));
				fit[1] = Math.max(fit[1], series.getX(k));
				fit[2] = Math.min(fit[2], series.getY(k));
				fit[3] = Math.max(fit[3], series.getY(k));
			}
		}
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(r[i])) {
				r[i] = fit[0] <= fit[1] ? fit[i] : i % 2;
			}
		}
		if (r[1] <= r[0]) r[1] = r[0] + 1;
		if (r[3] <= r[2]) r[3] = r[2] + 1;
		return r;
	}

	private int left() {
		return getPaddingLeft() + mRenderer.getMargins()[1];
	}

	private int top() {
		return getPaddingTop() + mRenderer.getMargins()[0];
	}

	private int right() {
		return getWidth() - getPaddingRight() - mRenderer.getMargins()[3];
	}

	private int bottom() {
		return getHeight() - getPaddingBottom() - mRenderer.getMargins()[2];
	}

	private float plotWidth() {
		return Math.max(1, right() - left());
	}

	private float screenX(double x, double[] range) {
		return (float) (left() + (x - range[0]) * plotWidth() / (range[1] - range[0]));
	}

	private float screenY(double y, double[] range) {
		return (float) (bottom() - (y - range[2]) * Math.max(1, bottom() - top()) / (range[3] - range[2]));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = mPaint;
		p.setStyle(Paint.Style.FILL);
		p.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		if (mRenderer.isApplyBackgroundColor()) {
			p.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(left(), top(), right(), bottom(), p);
		}
		if (mRenderer.isShowAxes()) {
			p.setColor(mRenderer.getAxesColor());
			p.setStrokeWidth(1);
			canvas.drawLine(left(), bottom(), right(), bottom(), p);
			canvas.drawLine(left(), top(), left(), bottom(), p);
		}
		if (mRenderer.isShowLabels()) {
			drawLabels(canvas, p);
		}
		canvas.save();
		canvas.clipRect(left(), top(), right() + 1, bottom() + 1);
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			drawSeries(canvas, p, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i), "Line".equals(mTypes[i]));
		}
		canvas.restore();
	}

	private void drawLabels(Canvas canvas, Paint p) {
		p.setTextSize(mRenderer.getLabelsTextSize());
		p.setStyle(Paint.Style.FILL);
		double[] x = range(0);
		p.setColor(mRenderer.getXLabelsColor());
		p.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			if (label.getKey() >= x[0] && label.getKey() <= x[1]) {
				canvas.drawText(label.getValue(), screenX(label.getKey(), x), bottom() + p.getTextSize() + 4, p);
			}
		}
		for (int scale = 0; scale < mRenderer.getScalesCount(); scale++) {
			double[] r = range(scale);
			boolean leftSide = mRenderer.getYAxisAlign(scale) != Paint.Align.RIGHT;
			p.setColor(mRenderer.getYLabelsColor(scale));
			p.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
			int steps = Math.max(1, mRenderer.getYLabels());
			for (int i = 0; i <= steps; i++) {
				double y = r[2] + i * (r[3] - r[2]) / steps;
				String text = y == Math.rint(y) ? Long.toString((long) y) : String.format("%.1f", y);
				canvas.drawText(text, leftSide ? left() - 4 : right() + 4, screenY(y, r) + p.getTextSize() / 3, p);
			}
		}
	}

	private void drawSeries(Canvas canvas, Paint p, XYSeries series, XYSeriesRenderer look, boolean line) {
		double[] r = range(series.getScaleNumber());
		p.setColor(look.getColor());
		p.setStrokeWidth(look.getLineWidth());
		for (int k = 0; line && k + 1 < series.getItemCount(); k++) {
			canvas.drawLine(screenX(series.getX(k), r), screenY(series.getY(k), r),
					screenX(series.getX(k + 1), r), screenY(series.getY(k + 1), r), p);
		}
		p.setStyle(look.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		for (int k = 0; k < series.getItemCount(); k++) {
			float px = screenX(series.getX(k), r), py = screenY(series.getY(k), r);
			if (look.getPointStyle() == PointStyle.CIRCLE) {
				canvas.drawCircle(px, py, mRenderer.getPointSize() / 2, p);
			} else if (!line) {
				canvas.drawPoint(px, py, p);
			}
		}
		p.setStyle(Paint.Style.FILL);
	}
}
