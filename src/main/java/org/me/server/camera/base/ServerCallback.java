package org.me.server.camera.base;

/**
 * What a camera server reports to the service that runs it.
 */
public interface ServerCallback {

	void onClientConnected();

	void onClientDisconnected();

	/**
	 * Battery level from 1 (low) to 3 (high), sent to the client.
	 */
	int getBattery();

	/**
	 * The server could not start listening.
	 */
	void onError();
}
