package org.me.constant;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.UUID;

import org.me.core.Implements;
import org.me.file.selector.SelectorImplements;

/**
 * Constants shared by the application classes.
 */
public interface Constant {

	/**
	 * Bitmap format of decoded and drawn frames.
	 */
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * RFCOMM service shared by the Bluetooth server and client.
	 */
	public static final UUID CONECT_UUID = UUID.fromString("6c1f3e52-8a4d-4b7e-9d0a-2f5c7b9e1a34");

	/**
	 * Shutter vibration pattern: no delay, then 100 ms on.
	 */
	public static final long[] VIBRATION_INTENSIVITY = { 0, 100 };

	/**
	 * The gallery's filter: readable, not hidden files whose type is a picture or a video.
	 */
	public static final FilenameFilter mDefaultFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File file = new File(dir, filename);
			String mime = file.isFile() ? Implements.getMimeType(file.getPath()) : null;
			return mime != null && (mime.startsWith("image/") || mime.startsWith("video/")) && file.canRead()
					&& !file.isHidden();
		}
	};

	/**
	 * The file selector's order serves the gallery too.
	 */
	public static final Comparator<File> mDefaultSort = SelectorImplements.mDefaultSort;
}
