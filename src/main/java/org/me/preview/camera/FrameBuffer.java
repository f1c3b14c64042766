/*
 * Holds the one NV21 preview array lent to the camera and an ARGB bitmap of the same size, and
 * turns each filled array into a JPEG pushed onto a queue. getCompresed converts the array into
 * the bitmap through FrameSaver.yuvToArgbBitmap, compresses it into a reused stream, and offers a
 * fresh byte copy from toByteArray.
 */
package org.me.preview.camera;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Queue;

import org.me.media.FrameSaver;

public final class FrameBuffer {

	private final byte[] mArray;
	private final Bitmap mImage;
	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream(100 * 1024);
	public static final int QUALITY_LOW = 20, QUALITY_NARMAL = 50, QUALITY_HIGH = 80;
	private int mQuality = QUALITY_LOW;
	private boolean mDynamic = false;
	private final int mWidth, mHeight;

	public FrameBuffer(int length, int width, int height) {
		mWidth = width;
		mHeight = height;
		mArray = new byte[length];
		mImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 0 switches to dynamic quality chosen per client frame count. Other values end it and are
	 * clamped to 0..100.
	 */
	public void setQuality(int quality) {
		if (quality == 0) {
			mDynamic = true;
		} else {
			mDynamic = false;
			mQuality = Math.max(quality, 0);
			mQuality = Math.min(mQuality, 100);
		}
	}

	public byte[] getFrame() {
		return mArray;
	}

	public Bitmap getBitmap() {
		return mImage;
	}

	/**
	 * In dynamic mode, quality follows the client frame count: below 7 gives 20, 7 to 14 gives 50,
	 * and 15 or more gives 80, e.g. 10 frames gives 50.
	 */
	public void getCompresed(final Queue<byte[]> stack, int frames) throws IOException, java.lang.UnsatisfiedLinkError {
		if (mDynamic) {
			if (frames < 7) {
				mQuality = QUALITY_LOW;
			} else if (frames < 15) {
				mQuality = QUALITY_NARMAL;
			} else {
				mQuality = QUALITY_HIGH;
			}
		}

		FrameSaver.yuvToArgbBitmap(mArray, mImage, mWidth, mHeight);

		mOutput.reset();
		mImage.compress(Bitmap.CompressFormat.JPEG, mQuality, mOutput);
		stack.offer(mOutput.toByteArray());
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
