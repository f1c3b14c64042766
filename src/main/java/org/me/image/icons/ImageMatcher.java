package org.me.image.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.me.core.Implements;
import org.me.dataset.WorkHolder;
import org.me.image.templates.DataCache;
import org.me.threded.execute.Threded;

/**
 * Decodes a thumbnail of an image, or a frame of a video, in the background and shows it only if
 * the ImageView still belongs to this task.
 */
public class ImageMatcher extends Threded<Object, Void, Bitmap> {

	private final WeakReference<ImageView> mImage;
	private final DataCache<Bitmap> mCache;
	private String mFile;

	public ImageMatcher(ImageView image, DataCache<Bitmap> cache) {
		mImage = new WeakReference<ImageView>(image);
		mCache = cache;
	}

	/**
	 * The view while its drawable still carries this task, else null.
	 */
	private ImageView check() {
		final ImageView image = mImage.get();
		if (image != null) {
			final Drawable drawable = image.getDrawable();
			if (drawable instanceof WorkHolder && ((WorkHolder) drawable).getTask() == this) {
				return image;
			}
		}
		return null;
	}

	/**
	 * Expects a String path and then a Float target size.
	 */
	@Override
	protected Bitmap doInBackground(Object... params) {
		mFile = (String) params[0];
		final float size = (Float) params[1];
		if (isCancelled() || check() == null) {
			return null;
		}
		try {
			final String mime = Implements.getMimeType(mFile);
			if (mime != null && mime.startsWith("video")) {
				return ThumbnailUtils.createVideoThumbnail(mFile, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mFile, options);
			options.inSampleSize = Math.max(1, Math.round(Math.max(options.outWidth, options.outHeight) / size));
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(mFile, options);
		} catch (Exception e) {
			Log.d("Remote Camera", "Thumbnail Fail " + e.getLocalizedMessage());
		} catch (OutOfMemoryError e) {
			Log.d("Remote Camera", "Thumbnail Out Of Memory");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			final ImageView image = check();
			if (image != null) {
				image.setImageBitmap(bitmap);
				mCache.put(mFile, bitmap);
			}
		}
		mImage.clear();
	}
}
