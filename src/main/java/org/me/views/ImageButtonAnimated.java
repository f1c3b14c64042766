/*
 * A button whose picture comes from the imageButton styleable's image attribute, if the layout
 * sets one; each click first starts a half-second full turn about the view's centre, then runs the
 * normal click handling.
 */
package org.me.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import org.ixsavo.camera.R;

/**
 * An image button that shows its image attribute and turns once when clicked.
 */
public class ImageButtonAnimated extends ImageButton {

	public ImageButtonAnimated(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.imageButton);
		if (array.hasValue(R.styleable.imageButton_image)) {
			setImageDrawable(array.getDrawable(R.styleable.imageButton_image));
		}
		// The styled attributes are read before this line; the array must not be used after it is
		// recycled.
		array.recycle();
	}

	@Override
	public boolean performClick() {
		// The 0.5 pivots relative to the view itself put the turn at its centre, and going from 0
		// to 360 degrees leaves it where it began.
		Animation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(500);
		startAnimation(turn);
		return super.performClick();
	}
}
