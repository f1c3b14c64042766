package org.me.image.templates;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

/**
 * The gallery's name for the file selector's WorkerDrawable.
 */
public class WorkerDrawable<T> extends org.me.file.templates.WorkerDrawable<T> {

	protected WorkerDrawable(T task, Resources res, BitmapDrawable bitmap) {
		super(task, res, bitmap);
	}
}
