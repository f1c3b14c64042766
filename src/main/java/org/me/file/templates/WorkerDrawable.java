package org.me.file.templates;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A placeholder drawable that remembers the task loading the real image, so the task can tell
 * whether its ImageView still belongs to it.
 */
public class WorkerDrawable<T> extends BitmapDrawable {

	private final WeakReference<T> mTask;

	@SuppressWarnings("deprecation")
	protected WorkerDrawable(T task) {
		super();
		mTask = new WeakReference<T>(task);
	}

	protected WorkerDrawable(T task, Resources res, BitmapDrawable bitmap) {
		super(res, bitmap.getBitmap());
		mTask = new WeakReference<T>(task);
	}

	public T getTask() {
		return mTask.get();
	}
}
