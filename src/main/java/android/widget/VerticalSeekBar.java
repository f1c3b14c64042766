/*
 * Makes a SeekBar stand upright by handing the base class swapped dimensions, so it still lays
 * itself out as a horizontal bar. Before drawing, it rotates the canvas. Touches are mapped from Y
 * to progress here, without the base class's touch handling.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar drawn and touched vertically: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapping width and height lets the base class size its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The measure ran with swapped specs, so its result is swapped back to make the view tall
		// and narrow.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn the drawing lies above the view; shifting by minus the height
		// moves it back into the bounds, so the bar runs from bottom to top.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * Sets the progress and moves the thumb to it at once.
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		// A fresh onSizeChanged makes the base class place the thumb at the new progress
		// immediately.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onStartTrackingTouch();
			setProgressFromTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromTouch(event);
			onStopTrackingTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			onStopTrackingTouch();
			break;
		}
		return true;
	}

	private void setProgressFromTouch(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: height 200, no padding, Y 50 gives (200 - 50) / 200 = 0.75, clamped to 0..1,
		// times max 100 = 75.
		float position = height > 0 ? (getHeight() - getPaddingBottom() - event.getY()) / height : 0;
		setProgress(Math.round(Math.max(0, Math.min(1, position)) * getMax()), true);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
