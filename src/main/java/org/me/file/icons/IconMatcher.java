/*
 * Loads an icon for a file path in doInBackground and shows it in onPostExecute, but only if the
 * target ImageView still displays this task's WorkHolder. The background step takes a path and a
 * target size. It returns a cached drawable, a downsampled image, or an APK's icon, chosen by the
 * MIME type of the file's extension. The post step sets the drawable and stores it in the shared
 * DataCache under the same path. mFile and mOptions are per-task state: the two steps share mFile,
 * and getSample and getImage must run in that order on mOptions.
 */
package org.me.file.icons;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.me.file.holders.WorkHolder;
import org.me.file.templates.DataCache;
import org.me.threded.execute.Threded;

public class IconMatcher extends Threded<Object, Void, BitmapDrawable>{
	
    private static final String FILE_FORMAT_IMAGE = "image";
    private static final String FILE_FORMAT_APK = "application/vnd.android.package-archive";
    
	private final PackageManager mManager;
	private final BitmapFactory.Options mOptions;
	/**
	 * The weak reference lets the view be collected while the task runs; check() then yields null
	 * and no drawable is set.
	 */
	private final WeakReference<ImageView> mImage;
	private final DataCache<BitmapDrawable> mCache;
    /**
     * Set in doInBackground and read again in onPostExecute as the cache key.
     */
    private String mFile;
    private float mSize;

	public IconMatcher(PackageManager manager, ImageView image, DataCache<BitmapDrawable> cache) {
		mOptions = new BitmapFactory.Options();
		mImage = new WeakReference<ImageView>(image);
		mCache = cache;
		mManager = manager;
	}
	
	/**
	 * A recycled row whose drawable now belongs to another task yields null here, so a late result
	 * cannot overwrite the newer icon.
	 */
	private ImageView check(){
		if(mImage != null){
			final ImageView image = mImage.get(); 
			if(image != null && this == get(image)){
				return image;
			}
	   	}
		return null;
	}
	
	private IconMatcher get(ImageView image){
		if(image != null){
			final Drawable drawable = image.getDrawable();
			if(drawable instanceof WorkHolder){
				final WorkHolder fetchDrawable = (WorkHolder)drawable;
		    	return fetchDrawable.getTask();
			}
		}
		return null;
	}

	@Override
	protected BitmapDrawable doInBackground(Object... params) {
		
		BitmapDrawable temp = null;

    	// params[0] must be a String path and params[1] a Float size; these casts sit outside the
    	// try, so other types throw.
    	mFile = (String) params[0];
    	mSize = (Float) params[1];
    	
    	if(isCancelled() || check() == null){
    		return temp;
    	}
    	
    	// On a hit, onPostExecute finds the key present and skips the put.
    	if(mCache.containsKey(mFile)){
    		temp = mCache.get(mFile);
    	}else{
			try{
				final String type = getFileType(mFile);
				// An extension MimeTypeMap does not know gives null, so nothing is decoded or
				// shown.
				if(type == null){
					return temp;
				}else{ 
					if(type.startsWith(FILE_FORMAT_IMAGE)){
						temp = getImage(mFile, mSize);
					}else if(type.equals(FILE_FORMAT_APK)){
						temp = getPackage(mManager, mFile);
					}
				}
			}catch (Exception ex){
				// Only Exceptions are caught here; an OutOfMemoryError from decoding is not an
				// Exception and passes on.
				Log.d("Info", "Exception");
			}
    	}
    	
    	return temp;
	}

	@Override
	protected void onPostExecute(BitmapDrawable bitmap) {
		if(bitmap != null){
			final ImageView image = check();
			if(image != null){
				image.setImageDrawable(bitmap);
				if(!mCache.containsKey(mFile)){
					try{
						mCache.put(mFile, bitmap);
					}catch (OutOfMemoryError error){
						mCache.clear();
					}
				}
			}
		}
		
		// Cleared after every run, so a later check() on this task returns null.
		mImage.clear();
	}
	
	public String getFileType(String file){
		final String extension = getExtension(file);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	/**
	 * Decodes only the bounds, then divides the longer side by size and rounds up to an even
	 * value, e.g. 3000x2000 with size 200 gives 15, then 16; an image under half of size gives 0.
	 */
	public int getSample(String file, float size)throws FileNotFoundException,IOException, OutOfMemoryError{
		
		mOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, mOptions);
		int sample = Math.round(Math.max(mOptions.outHeight, mOptions.outWidth) / size);
		
		if(sample % 2 != 0){
			sample++;
		}
		
		return sample;
	}
	
	public BitmapDrawable getImage(String file,float size)throws FileNotFoundException, IOException, OutOfMemoryError{
		
		// getSample leaves inJustDecodeBounds true in the shared options, so the next line must
		// reset it or the decode returns no pixels.
		mOptions.inSampleSize = getSample(file, size);
		mOptions.inJustDecodeBounds = false;
		return new BitmapDrawable(BitmapFactory.decodeFile(file, mOptions));
	}
	
	public BitmapDrawable getPackage(PackageManager manager, String path) throws NameNotFoundException{
		// Null when the archive cannot be parsed, and then no icon is returned.
		final PackageInfo info = manager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if(info != null){
			// The archive is not installed: its icon is read from the file itself.
			info.applicationInfo.sourceDir = path;
			info.applicationInfo.publicSourceDir = path;
			// The cast requires the icon to be a BitmapDrawable; any other drawable throws
			// ClassCastException, which doInBackground catches.
			return (BitmapDrawable) manager.getApplicationIcon(info.applicationInfo);
		}else{
			return null;
		}
	}
	
	/**
	 * Takes the text after the last dot, lower-cased: "Photo.JPG" gives "jpg", and a name without
	 * a dot, such as "README", gives "readme".
	 */
	public String getExtension(String file){
		final String[] temp = file.split("\\.");
		return temp[Math.max(0, temp.length - 1)].toLowerCase();	
	}
	
}
