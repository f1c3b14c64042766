package org.me.server.camera.base;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server's side of one client connection.
 */
public abstract class ClientSocket {

	protected abstract InputStream getInputStream() throws Exception;

	protected abstract OutputStream getOutputStream() throws Exception;

	public abstract void close();
}
