/*
 * Turns horizontal swipes on registered pages into ViewFlipper page changes, wrapping around at
 * both ends. SetViewFlipper must be called first: it loads the slide animations, resets the page
 * count and builds one touch listener. Each addLayout call then attaches that listener to a page
 * and counts it. All state is static, so one flipper is driven at a time, and the current position
 * carries over between SetViewFlipper calls. On touch-up the listener picks the next or previous
 * animations, then shows the new child.
 */
package com.welsaza.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;

import com.welsaza.library.ext.st.R;

public class SwipeAnimation {
	private static View.OnTouchListener listener;
	private static float downXValue = 0;
	private static float downYValue = 0;
	private static float currentX = 0;
	private static float currentY = 0;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 125;
	private static int maxPage = 0;
	private static int position = 0;
	private static Animation flip_in_from_left, flip_in_from_right,
			flip_out_to_left, flip_out_to_right, stay_still;

	public static void SetViewFlipper(Context context, final ViewFlipper flipper) {

		context = context.getApplicationContext();
		// Only the count restarts here, since addLayout rebuilds it; position is kept and shown
		// again below.
		maxPage = 0;
		// The static listener holds the flipper weakly; once it is collected, onTouch returns
		// false.
		final WeakReference<ViewFlipper> flipperRef = new WeakReference<ViewFlipper>(flipper);

		flip_in_from_left = AnimationUtils.loadAnimation(context,
				R.anim.push_in_from_left);

		flip_in_from_right = AnimationUtils.loadAnimation(context,
				R.anim.push_in_from_right);

		flip_out_to_left = AnimationUtils.loadAnimation(context,
				R.anim.push_out_to_left);

		flip_out_to_right = AnimationUtils.loadAnimation(context,
				R.anim.push_out_to_right);

		stay_still = AnimationUtils.loadAnimation(context, R.anim.stay_still);

		flipper.setDisplayedChild(position);

		listener = new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ViewFlipper flipper = flipperRef.get();
				if (flipper == null)
					return false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downXValue = event.getX();
					downYValue = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					currentX = event.getX();
					currentY = event.getY();

					// handling left-right swipes

					// Off path
					if (Math.abs(currentY - downYValue) > SWIPE_MAX_OFF_PATH)
						return false;

					// Long enough horizontal swipe
					if (Math.abs(currentX - downXValue) > SWIPE_MIN_DISTANCE) {
						// Finger moved right: previous page
						if (downXValue < currentX) {

							// Steps back with wraparound; adding maxPage - 1 keeps the sum
							// non-negative, e.g. with 4 pages position 0 becomes 3. maxPage must
							// be positive, or the modulo throws ArithmeticException.
							position = (maxPage - 1 + position) % maxPage;

							// Animations are set before the child changes so the switch uses them.
							flipPrevious(flipper);

							flipper.setDisplayedChild(position);
						}

						// Finger moved left: next page
						if (downXValue > currentX) {

							// Steps forward with wraparound, e.g. with 4 pages position 3 becomes
							// 0.
							position = (position + 1) % maxPage;

							flipNext(flipper);
							flipper.setDisplayedChild(position);
						}
					}
					break;
				}

				// Returning true on ACTION_DOWN keeps the view sending this gesture's later
				// events, including ACTION_UP.
				return true;
			}
		};

	}

	public static void addLayout(RelativeLayout layout) {
		layout.setOnTouchListener(listener);
		// Each registered page raises the count used for wraparound.
		maxPage += 1;
	}

	public static void addLayout(FrameLayout layout) {
		layout.setOnTouchListener(listener);
		maxPage += 1;
	}

	/**
	 * Replaces the count built up by addLayout calls.
	 */
	public static void setMaxPageSwipe(int maxPage) {
		SwipeAnimation.maxPage = maxPage;
	}

	public static void flipNext(ViewFlipper flipper) {
		flipper.setInAnimation(flip_in_from_right);
		flipper.setOutAnimation(flip_out_to_left);
	}

	public static void flipPrevious(ViewFlipper flipper) {

		flipper.setInAnimation(flip_in_from_left);
		flipper.setOutAnimation(flip_out_to_right);
	}

	/**
	 * Both directions use the same still animation, so a child change shows no slide.
	 */
	public static void stayStill(ViewFlipper flipper) {

		flipper.setInAnimation(stay_still);
		flipper.setOutAnimation(stay_still);
	}
}
