/*
 * Turns camera preview sizes into PreviewFormat values. getSavedSize parses a stored string,
 * getPreviewSize checks the saved size against the supported list, and getPreviewSupported copies
 * every supported size into a SupportedPreview. Both Parameters methods give null for null
 * parameters.
 */
package org.me.preview.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * The preview twin of PictureFormat: a saved size that the camera supports wins, else the
 * camera's own preview size.
 */
public class PreviewFormat extends PictureFormat {

	private static final long serialVersionUID = 7312085629410937215L;

	public PreviewFormat(int width, int height) {
		super(width, height);
	}

	public PreviewFormat() {
		super();
	}

	/**
	 * Null for null input or any string that unserialize rejects.
	 */
	public static PreviewFormat getSavedSize(String serialize) {
		PreviewFormat format = null;
		if (serialize != null) {
			format = new PreviewFormat();
			if (!format.unserialize(serialize)) {
				format = null;
			}
		}
		return format;
	}

	public static PreviewFormat getPreviewSize(Camera.Parameters parameters) {
		return getPreviewSize(parameters, null);
	}

	/**
	 * Null only for null parameters.
	 */
	public static PreviewFormat getPreviewSize(Camera.Parameters parameters, PreviewFormat saved) {
		PreviewFormat output = null;
		if (parameters != null) {
			Camera.Size choosen = parameters.getPreviewSize();
			// Example: current preview 640x480 and a saved 1280x720 found in the supported list
			// give 1280x720; a saved size missing from the list keeps 640x480.
			output = new PreviewFormat(choosen.width, choosen.height);
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null && saved != null) {
				for (Camera.Size size : sizes) {
					// equals receives a Camera.Size here, so a match depends on PictureFormat's
					// equals accepting that type.
					if (saved.equals(size)) {
						output.setFormat(size.width, size.height);
						break;
					}
				}
			}
		}
		return output;
	}

	public static SupportedPreview getPreviewSupported(Camera.Parameters parameters) {
		SupportedPreview output = null;
		if (parameters != null) {
			// Non-null parameters always give a list, which is empty when the camera reports no
			// sizes.
			output = new SupportedPreview();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Camera.Size size : sizes) {
					output.add(new PreviewFormat(size.width, size.height));
				}
			}
		}
		return output;
	}
}
