/*
 * Adapts a list of PictureFormat values for a spinner, using spinner_item for the closed view and
 * spinner_dropdown for the open list. Both views reuse recycled rows through a holder stored in
 * the view tag and show toString(true) of the item.
 */
package org.me.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.me.preview.camera.PictureFormat;
import org.ixsavo.camera.R;

public class PictureListAdapter extends ArrayAdapter<PictureFormat> {

	/**
	 * These constants name the layouts, but getView and getDropDownView inflate the resources
	 * directly.
	 */
	private static final int mViewResource = R.layout.spinner_item;
	private static final int mDropDownViewResource = R.layout.spinner_dropdown;

	/**
	 * A separate holder type keeps dropdown rows apart from closed-view rows, since the two
	 * inflate different layouts.
	 */
	public class DropDownViewHolder {
		TextView content;
	}

	public class ViewHolder {
		TextView content;
	}

	private final ArrayList<PictureFormat> mSuported;
	private final LayoutInflater mInflater;

	public static PictureListAdapter createFromArray(Context context, ArrayList<PictureFormat> array) {
		return new PictureListAdapter(context, array);
	}

	public PictureListAdapter(Context context, ArrayList<PictureFormat> array) {
		// The same list goes to ArrayAdapter and to mSuported, so the base count and getItem read
		// one shared list.
		super(context, mViewResource, array);
		mSuported = array;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public PictureFormat getItem(int position) {
		return mSuported.get(position);
	}

	@Override
	public View getView(int position, View old, ViewGroup parent) {
		ViewHolder holder;
		if (old == null) {
			old = mInflater.inflate(R.layout.spinner_item, null);

			holder = new ViewHolder();
			holder.content = (TextView) old.findViewById(R.id.content);
			old.setTag(holder);
		} else {
			holder = (ViewHolder) old.getTag();
		}

		// The closed spinner and its dropdown call toString(true) alike, so both show the same
		// label.
		holder.content.setText(mSuported.get(position).toString(true));

		return old;
	}

	@Override
	public View getDropDownView(int position, View old, ViewGroup parent) {
		DropDownViewHolder holder;
		if (old == null) {
			old = mInflater.inflate(R.layout.spinner_dropdown, null);

			holder = new DropDownViewHolder();
			holder.content = (TextView) old.findViewById(R.id.content);
			old.setTag(holder);
		} else {
			holder = (DropDownViewHolder) old.getTag();
		}

		holder.content.setText(mSuported.get(position).toString(true));

		return old;
	}

}
