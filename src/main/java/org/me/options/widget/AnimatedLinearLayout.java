/*
 * A LinearLayout that shows and hides itself with optional 200 ms alpha fades. show makes the view
 * VISIBLE at once and then fades it in. hide with animation fades it out and sets GONE only when
 * the fade ends, through the listener set on the out-animation. Both animations are built on first
 * use and reused.
 */
package org.me.options.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout implements android.view.animation.Animation.AnimationListener
{
	private AlphaAnimation mInAnimation = null;
	private AlphaAnimation mOutAnimation = null;
	
	public AnimatedLinearLayout(Context context)
	{
		super(context);
	}
	
	public AnimatedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void show(boolean animation)
	{
		// show acts only when the view is not VISIBLE, and during a fade-out the view is still
		// VISIBLE, so show does nothing then.
		if (!isVisible())
		{
			setVisibility(View.VISIBLE);
			if (animation)
			{
				if (mInAnimation == null)
				{
					mInAnimation = new AlphaAnimation(0f, 1f);
					mInAnimation.setDuration(200);
					mInAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
				}
				clearAnimation();
				startAnimation(mInAnimation);
			}
		}
	}
	
	public void hide(boolean animation)
	{
		// While a fade-out runs the view stays VISIBLE, so another hide call starts the same fade
		// again.
		if (isVisible())
		{
			if (animation)
			{
				if (mOutAnimation == null)
				{
					mOutAnimation = new AlphaAnimation(1f, 0f);
					mOutAnimation.setAnimationListener(this);
					mOutAnimation.setDuration(200);
					mOutAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
				}
				startAnimation(mOutAnimation);
			}
			else
				setVisibility(View.GONE);
		}
	}
	
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	public boolean isInVisible()
	{
		// Checks only for GONE, so an INVISIBLE view counts as neither visible nor in-visible.
		return getVisibility() == View.GONE;
	}
	
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Only mOutAnimation has this listener, so the view goes GONE once the fade-out finishes.
		setVisibility(View.GONE);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
