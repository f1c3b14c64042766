/*
 * A mutable width-by-height pair used to choose and store camera picture sizes. It round-trips
 * through the text "[w,h]" via serialize and unserialize, and it equals another PictureFormat, a
 * Camera.Size or a string holding the same two numbers. getPictureSize sorts the camera's
 * supported sizes largest area first, then prefers a saved size and otherwise takes the largest.
 */
package org.me.preview.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.me.constant.Constant;

public class PictureFormat implements Constant, Serializable {

	private static final long serialVersionUID = 1348975023984398340L;
	private static final String TO_STRING = "%d x %d";
	private static final String TO_STRING_ASPECT = "%d x %d (%d:%d)";
	/**
	 * Matches each run of digits, so "32x18" and "32 x 18" both yield 32 and 18.
	 */
	private static final String EQUALS = "([0-9]+)";
	private static final String SERIALIZE = "[%d,%d]";
	private static final String UNSERIALIZE = "\\[([0-9]+)\\,([0-9]+)\\]";
	public int width = 0, height = 0;

	public PictureFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public PictureFormat(String serialize) {
		this.unserialize(serialize);
	}

	public PictureFormat() {
		this(0, 0);
	}

	public PictureFormat(PictureFormat copy) {
		this(copy.width, copy.height);
	}

	public void setFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Rect getRect() {
		return new Rect(0, 0, width, height);
	}

	/**
	 * Returns the pixel area, e.g. 1920 x 1080 gives 2073600.
	 */
	public int getAspectRatio() {
		return width * height;
	}

	/**
	 * Divides both sides by their gcd, e.g. 1920 x 1080 with gcd 120 gives "16 x 9".
	 */
	public String getAspectRatioString() {
		int r = gcd(width, height);
		return String.format(TO_STRING, (width / r), (height / r));
	}

	public static String getAspectRatio(int width, int height) {
		int r = gcd(width, height);
		return String.format(TO_STRING, (width / r), (height / r));
	}

	public String toString(boolean aspect) {
		int r = gcd(width, height);
		return String.format(TO_STRING_ASPECT, width, height, (width / r), (height / r));
	}

	@Override
	public String toString() {
		return String.format(TO_STRING, width, height);
	}

	@Override
	public boolean equals(Object compare) {
		boolean state = false;
		if (compare != null) {
			if (compare instanceof PictureFormat) {
				PictureFormat tests = (PictureFormat) compare;
				if (tests.width == width && tests.height == height) {
					state = true;
				}
			} else if (compare instanceof String) {
				//16 x 9 lub 32x18 zawsze dwie wartości.
				String tests = (String) compare;
				Matcher regex = Pattern.compile(EQUALS).matcher(tests);
				// count rises only when a number matches: the first match must equal width, later
				// ones height, and exactly two matches are needed. E.g. "1920 x 1080" gives 2 and
				// is equal; "1920 x 720" gives 1.
				int count = 0;
				while (regex.find()) {
					int sign = Integer.valueOf(regex.group(1)).intValue();
					// the first matching number is the width, the next the height
					if (sign == (count == 0 ? width : height)) {
						count++;
					}
				}
				if (count == 2) {
					state = true;
				}
			} else if (compare instanceof Camera.Size) {
				Camera.Size size = (Camera.Size) compare;
				if (size.width == width && size.height == height) {
					state = true;
				}
			}
		}
		return state;
	}

	@Override
	public int hashCode() {
		// Equal sizes give equal hashes, e.g. 640 x 480 gives 53 * 905 + 480 = 48445.
		return (53 * (width + 265) + height);
	}

	public final String serialize() {
		return String.format(SERIALIZE, width, height);
	}

	/**
	 * Returns false when there is no "[w,h]" match, a number overflows int, or either side is 0.
	 * The fields are assigned before that check, so "[0,480]" leaves width 0 and height 480.
	 */
	public final boolean unserialize(String serialize) {
		boolean state = true;
		Matcher regex = Pattern.compile(UNSERIALIZE).matcher(serialize);
		if (regex.find()) {
			try {
				width = Integer.valueOf(regex.group(1)).intValue();
				height = Integer.valueOf(regex.group(2)).intValue();
				if (width == 0 || height == 0) {
					state = false;
				}
			} catch (NumberFormatException e) {
				Log.d("Remote Camera", "Preview Format Unserialize: " + e.getMessage());
				state = false;
			}
		} else {
			state = false;
		}
		return state;
	}

	/**
	 * Returns null for null text or for text that unserialize rejects; getPictureSize treats that
	 * as no saved size.
	 */
	public static PictureFormat getSavedSize(String serialize) {
		PictureFormat format = null;
		if(serialize != null) {
		format = new PictureFormat();
			if(!format.unserialize(serialize)) {
				format = null;
			}
		}
		return format;
	}

	/**
	 * Starts from the preview size in the parameters, which is the result when no picture sizes
	 * are listed. Otherwise it returns the first listed size equal to the saved one, or else the
	 * largest by area. It returns null only for null parameters.
	 */
	public static PictureFormat getPictureSize(Camera.Parameters mParamter, PictureFormat savedPicture) {
		PictureFormat output = null;

		if (mParamter != null) {
			//przypisuje domyślną wartość
			Camera.Size choosen = mParamter.getPreviewSize();
			output = new PictureFormat(choosen.width, choosen.height);
			List<Camera.Size> sizes = mParamter.getSupportedPictureSizes();

			if (sizes != null) {
				// Sorts the list returned by getSupportedPictureSizes in place, so index 0 is the
				// largest.
				Collections.sort(sizes, mSort);

				if (savedPicture != null) {
					for (Camera.Size size : sizes) {
						if (savedPicture.equals(size)) {
							output.setFormat(size.width, size.height);
							return output;
						}
					}
				}
				//brak zapisanego rozmiaru - największy dostępny
				choosen = sizes.get(0);
				output.setFormat(choosen.width, choosen.height);
			}
		}
		return output;
	}

	/**
	 * Copies the sizes in the order the camera reports them, unsorted.
	 */
	public static SupportedPicture getPictureSupported(Camera.Parameters mParamter) {
		SupportedPicture output = null;
		if (mParamter != null) {
			output = new SupportedPicture();
			List<Camera.Size> sizes = mParamter.getSupportedPictureSizes();

			if (sizes != null) {
				for (Camera.Size size : sizes) {
					output.add(new PictureFormat(size.width, size.height));
				}
			}
		}
		return output;
	}

	/**
	 * Euclid's algorithm, e.g. gcd(1920, 1080) goes through (1080, 840), (840, 240), (240, 120)
	 * and (120, 0) to 120.
	 */
	private static int gcd(int a, int b) {
		return (b != 0 ? gcd(b, a % b) : a);
	}

	/**
	 * Orders by descending area, e.g. 1920 x 1080 before 1280 x 720; sizes of equal area compare
	 * equal.
	 */
	private static Comparator<Camera.Size> mSort = new Comparator<Camera.Size>() {
		@Override
		public int compare(Camera.Size aPattern, Camera.Size bPattern) {
			int a = aPattern.height * aPattern.width;
			int b = bPattern.height * bPattern.width;

			if (b < a) {
				return -1;
			}

			if (b > a) {
				return 1;
			}

			return 0;
		}
	};
}
