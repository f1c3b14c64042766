package org.me.preview.camera;

/**
 * What CameraWindow reports about the camera session.
 */
public interface CameraCallBack {

	void onPrepare();

	/**
	 * Whether the camera opened.
	 */
	void onBegin(boolean succes);

	void onError();

	void onFinish();
}
