/*
 * Pairs an ImageMatcher task with a drawable built from the bitmap at the density of the given
 * resources, through the WorkerDrawable base.
 */
package org.me.dataset;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.me.image.icons.ImageMatcher;
import org.me.image.templates.WorkerDrawable;

/**
 * Work Holder
 *
 */
public class WorkHolder extends WorkerDrawable<ImageMatcher> {
	/**
	 * Constructor
	 * @param task
	 * @param res
	 * @param bmp
	 */
	public WorkHolder(ImageMatcher task, Resources res, Bitmap bmp) {
		super(task, res, new BitmapDrawable(res, bmp));
	}
}
