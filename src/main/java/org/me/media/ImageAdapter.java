/*
 * Backs a grid or list of media files from one folder, showing each file's modified date, a play
 * badge for video, and a thumbnail. AdapterLoader lists and sorts the folder in doInBackground
 * behind a progress dialog, and only when it finishes does the adapter publish the new count and
 * notify listeners. Thumbnails come from a DataCache keyed by file path. On a miss, getView shows
 * a WorkHolder with the default icon and starts an ImageMatcher, which is given the cache. Calls
 * to updateList while a load is running are ignored.
 */
package org.me.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.MultiThreded;
import org.me.dataset.WorkHolder;
import org.me.image.icons.ImageMatcher;
import org.me.image.templates.DataCache;
import org.ixsavo.camera.R;

public class ImageAdapter extends BaseAdapter implements Constant {

	public interface LoadingFinish {
		public void onFinish();
	}

	private class AdapterLoader {

		/**
		 * onPreExecute clears the old list before listing starts, and onPostExecute publishes the
		 * result and calls the callback.
		 */
		private class LoaderRunner extends MultiThreded<String, Object, Object> {

			@Override
			protected void onPreExecute() {
				clearList();
				showProgress();
			}

			@Override
			protected Object doInBackground(String... param) {
				try {
					// listFiles returns null for a missing or unreadable folder, which leaves the
					// list empty and still reaches onPostExecute.
					final File[] files = new File(param[0]).listFiles(mDefaultFilter);
					if (files != null) {
						mFiles.addAll(Arrays.asList(files));
						Collections.sort(mFiles, mDefaultSort);
					}
				} catch (Exception exp) {
					Log.d("Remote Camera", "Listing File Fail " + exp.getLocalizedMessage());
				} catch (final OutOfMemoryError err) {
					Log.d("Remote Camera", "Listing File Fail " + err.getLocalizedMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				mRunning = false;
				hideProgress();
				// The reported count changes only here and in clearList, so the view sees no items
				// while mFiles is being filled.
				mCount = mFiles.size();
				notifyDataSetChanged();
				if (mCallback != null) {
					mCallback.onFinish();
				}
			}
		}

		/**
		 * Volatile because execute reads it and onPostExecute clears it; while true, execute
		 * ignores new requests and their callbacks.
		 */
		private volatile boolean mRunning = false;
		private LoadingFinish mCallback = null;

		private ProgressDialog mDialog;

		/**
		 * Only one load runs at a time; the callback of a call made during a load is dropped, not
		 * queued.
		 */
		public void execute(String folder, LoadingFinish callback) {
			if (!mRunning) {
				mRunning = true;
				mCallback = callback;
				new LoaderRunner().execute(folder);
			}
		}

		public boolean executing() {
			return mRunning;
		}

		/**
		 * The dialog is created once and reused; showing it can throw if the context's window is
		 * gone, which is only logged.
		 */
		private void showProgress() {
			try {
				if (mDialog == null) {
					mDialog = new ProgressDialog(mContext);
					mDialog.setMessage(mContext.getResources().getString(R.string.wait));
					mDialog.setCancelable(false);
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			} catch (Exception exp) {
				Log.d("Remote Camera", "No Window Manager For Dialog");
			}

		}

		private void hideProgress() {
			try {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception exp) {
				Log.d("Remote Camera", "No Dialog To Dismiss");
			}
		}

	}

	public class ViewHolder {
		TextView title;
		ImageView image;
		ImageView type;
	}

	private int mCount = 0;
	/**
	 * Synchronized because the loader adds to and sorts this list in doInBackground while the
	 * adapter reads it.
	 */
	private final List<File> mFiles = Collections.synchronizedList(new ArrayList<File>());
	private final DataCache<Bitmap> mCache = new DataCache<Bitmap>();
	/**
	 * The image_size dimension in pixels, passed to each ImageMatcher as the thumbnail size.
	 */
	private final float mSize;

	private final SimpleDateFormat mDateFormat;

	private final LayoutInflater mInflater;
	private final Context mContext;
	private final int mIconVideo;
	private final Bitmap mIconDefault;

	private AdapterLoader mLoader = null;

	public ImageAdapter(Context context) {
		super();

		mContext = context;
		mInflater = LayoutInflater.from(context);

		mSize = context.getResources().getDimension(R.dimen.image_size);

		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(context.getText(R.string.image_datatime_format).toString());

		// Decoded once and reused as the placeholder in every WorkHolder.
		mIconDefault = BitmapFactory.decodeResource(context.getResources(), Implements.getResourceFromTheme(context, R.attr.image_ic_settings_storage_large));

		mIconVideo = Implements.getResourceFromTheme(mContext, R.attr.image_play_clip);

		mLoader = new AdapterLoader();
	}

	public void updateList(String folder, LoadingFinish callback) {
		mLoader.execute(folder, callback);
	}

	/**
	 * Drops cached thumbnails as well, so a reload decodes every image again.
	 */
	public void clearList() {
		mCache.clear();
		mFiles.clear();
		mCount = 0;
		notifyDataSetChanged();
	}

	public List<File> getFiles() {
		return mFiles;
	}

	public float getMaxSize() {
		return mSize;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	public boolean isList() {
		return mCount > 0;
	}

	@Override
	public File getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View old, ViewGroup parent) {
		ViewHolder holder;
		if (old == null) {
			old = mInflater.inflate(R.layout.image_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) old.findViewById(R.id.title);
			holder.image = (ImageView) old.findViewById(R.id.image);
			holder.type = (ImageView) old.findViewById(R.id.type);

			old.setTag(holder);
		} else {
			holder = (ViewHolder) old.getTag();
		}

		final File file = mFiles.get(position);
		if (file != null) {
			// SimpleDateFormat.format is handed the long timestamp and formats it as a date with
			// the localized pattern from image_datatime_format.
			holder.title.setText(mDateFormat.format(file.lastModified()));
			final String mime = Implements.getMimeType(file.getPath());
			if (mime != null && mime.startsWith("video")) {
				holder.type.setImageResource(mIconVideo);
			} else {
				// Cleared explicitly because a recycled row may still carry the play badge from a
				// video.
				holder.type.setImageDrawable(null);
			}

			if (mCache.containsKey(file.getPath())) {
				holder.image.setImageBitmap(mCache.get(file.getPath()));
			} else {
				try {
					final ImageMatcher matcher = new ImageMatcher(holder.image, mCache);
					// The placeholder is set before execute, so the row shows the default icon
					// until the matcher supplies the thumbnail.
					holder.image.setImageDrawable(new WorkHolder(matcher, mContext.getResources(), mIconDefault));
					matcher.execute(file.getPath(), mSize);
				} catch (RejectedExecutionException exp) {
					// A rejected task leaves the placeholder in place; the next getView for that
					// row tries again, since nothing was cached.
					Log.d("Remote Camera", "Rejected Execution");
				} catch (OutOfMemoryError err) {
					Log.d("Remote Camera", "Out Of Memory Execution");
				}
			}
		}

		return old;
	}
}
