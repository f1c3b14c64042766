/*
 * Hands PictureListAdapter a copy of the preview list as a new ArrayList, because PreviewFormat
 * extends PictureFormat but a List of one is not a List of the other in Java generics;
 * createFromArray only calls the constructor.
 */
package org.me.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.me.preview.camera.PictureFormat;
import org.me.preview.camera.PreviewFormat;

/**
 * Spinner adapter over PreviewFormat entries, shown as PictureListAdapter shows picture sizes.
 */
public class PreviewListAdapter extends PictureListAdapter {

	public static PreviewListAdapter createFromArray(Context context, List<PreviewFormat> array) {
		return new PreviewListAdapter(context, array);
	}

	public PreviewListAdapter(Context context, List<PreviewFormat> array) {
		super(context, new ArrayList<PictureFormat>(array));
	}
}
