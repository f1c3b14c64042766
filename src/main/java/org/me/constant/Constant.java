package org.me.constant;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.UUID;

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
	 * The file selector's filter and order serve the gallery too.
	 */
	public static final FilenameFilter mDefaultFilter = SelectorImplements.mDefaultFilter;

	public static final Comparator<File> mDefaultSort = SelectorImplements.mDefaultSort;
}
