/*
 * A base dialog that wraps a subclass layout in a shared frame with OK and Cancel buttons. The
 * constructor picks a dark or normal style from Global, inflates the frame, wires both buttons,
 * lets the subclass fill things in through onCreate, and only then sets the content view. Either
 * button calls onSubmit, and the dialog closes when onSubmit returns true.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import org.me.constant.Constant;
import org.ixsavo.camera.Global;

public abstract class DialogTemplet extends Dialog implements Constant, View.OnClickListener
{
	private final View mView;
	
	public DialogTemplet(Context context, int layout)
	{
		super(context, Global.isCustomTheme() ? org.ixsavo.camera.R.style.Dialog_Dark : org.ixsavo.camera.R.style.Dialog);
		mView = inflateCustomDialog(context, layout);
		// onCreate runs inside this superclass constructor, before a subclass constructor body, so
		// subclass fields are not yet assigned there.
		doCreate(context);
		setContentView(mView);
	}
	
	protected View getView()
	{
		return mView;
	}
	
	protected abstract void onCreate(Context context, View view, Dialog dialog);
	protected abstract boolean onSubmit(View v, boolean ok);
	
	private void doCreate(Context context)
	{
		final Button okButton = (Button) mView.findViewById(org.ixsavo.camera.R.id.button_ok);
		okButton.setOnClickListener(this);
		
		final Button cancelButton = (Button) mView.findViewById(org.ixsavo.camera.R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		
		onCreate(context, mView, this);
	}
	
	@Override
	public void onClick(View view)
	{
		// A click from any other view this listener is set on leaves dismist true and closes the
		// dialog.
		boolean dismist = true;
		
		if (view.getId() == org.ixsavo.camera.R.id.button_ok)
			dismist = onSubmit(view, true);
		else if (view.getId() == org.ixsavo.camera.R.id.button_cancel)
			dismist = onSubmit(view, false);
		
		if (dismist)
			dismiss();
	}
	
	public static View inflateCustomDialog(Context context, int res)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		
		// Both layouts are inflated with no parent, so root layout parameters in them are not
		// applied.
		final View customView = inflater.inflate(org.ixsavo.camera.R.layout.dialog_layout, null);
		final View customLayout = inflater.inflate(res, null);
		
		final ScrollView scrollView = (ScrollView) customView.findViewById(org.ixsavo.camera.R.id.layout_view);
		scrollView.addView(customLayout);
		
		return customView;
	}
}
