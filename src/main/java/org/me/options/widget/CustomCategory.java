/*
 * A preference category header drawn from the category_item layout. Its whole row is clickable and
 * reports the click, together with this category, to an optional callback. The title is copied
 * into title_category on every bind.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.ixsavo.camera.R;

public class CustomCategory extends PreferenceCategory implements View.OnClickListener
{
	public interface OnClickListener
	{
		public void onClick(PreferenceCategory category);
	}
	
	private OnClickListener mCallback = null;
	
	public CustomCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.category_item);
	}
	
	public void setOnClickListener(OnClickListener callback)
	{
		mCallback = callback;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// The listener goes on the root view, so a tap anywhere on the header counts.
		view.setOnClickListener(this);
		final TextView titleView = (TextView) view.findViewById(R.id.title_category);
		if (titleView != null)
			titleView.setText(getTitle());
	}

	@Override
	public void onClick(View view)
	{
		if (mCallback != null)
			mCallback.onClick(this);
	}
}
