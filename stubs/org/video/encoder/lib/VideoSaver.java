/*
 * Stand-in (not app code) for the separately installed encoder app, package org.video.encoder.lib,
 * whose class org.video.encoder.lib.VideoSaver the app's org.me.media.VideoSaver loads through
 * createPackageContext and calls by reflection. It has only the members the app calls and writes
 * a real H.264 MP4 with jcodec's SequenceEncoder. Installed as a user installs the encoder app by
 * host.Host.installEncoder.
 */
package org.video.encoder.lib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class VideoSaver {

	private File mFile;
	private int mWidth;
	private int mHeight;
	private int mFps = 25;
	private long mFrames = 0;
	private SequenceEncoder mEncoder;
	private int[] mPixels;

	/**
	 * The encoder opens with the first frame, so fps set after create still counts. H.264 takes
	 * even sizes: an odd last row or column is left out.
	 */
	public void create(File file, int width, int height) {
		mFile = file;
		mWidth = width & ~1;
		mHeight = height & ~1;
		mFrames = 0;
	}

	public void fps(int fps) {
		mFps = fps;
	}

	/**
	 * The frames come drawn upright already; the rotation is not needed here.
	 */
	public void addBitmap(Bitmap bitmap, int rotation) throws IOException {
		if (mEncoder == null) {
			mEncoder = SequenceEncoder.createSequenceEncoder(mFile, mFps);
			mPixels = new int[mWidth * mHeight];
		}
		bitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
		final Picture picture = Picture.create(mWidth, mHeight, ColorSpace.RGB);
		final byte[] rgb = picture.getPlaneData(0);
		// jcodec holds samples as value - 128.
		for (int i = 0, j = 0; i < mPixels.length; i++) {
			final int pixel = mPixels[i];
			rgb[j++] = (byte) (((pixel >> 16) & 0xff) - 128);
			rgb[j++] = (byte) (((pixel >> 8) & 0xff) - 128);
			rgb[j++] = (byte) ((pixel & 0xff) - 128);
		}
		mEncoder.encodeNativeFrame(picture);
		mFrames++;
	}

	public void finish() throws IOException {
		if (mEncoder != null) {
			mEncoder.finish();
			mEncoder = null;
		}
	}

	/**
	 * Milliseconds of video written so far.
	 */
	public long getDuration() {
		return mFrames * 1000 / mFps;
	}
}
