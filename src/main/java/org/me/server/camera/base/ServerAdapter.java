package org.me.server.camera.base;

import android.content.Context;

/**
 * Creates the listening device of a server.
 */
public abstract class ServerAdapter {

	protected abstract DeviceSocket createDevice(Context context) throws Exception;

	protected abstract void destroyDevice(Context context) throws Exception;
}
