package org.me.server.camera.base;

/**
 * A listening socket that accepts one client at a time.
 */
public abstract class DeviceSocket {

	public abstract void open();

	public abstract void close();

	public abstract boolean validServer();

	public abstract ClientSocket accept() throws Exception;
}
