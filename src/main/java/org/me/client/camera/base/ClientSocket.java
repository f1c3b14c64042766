/*
 * Transport driven by the client loop: connect once, exchange data over its streams, then close.
 */
package org.me.client.camera.base;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ClientSocket
{
	public abstract void connect() throws Exception;

	protected abstract InputStream getInputStream() throws Exception;

	protected abstract OutputStream getOutputStream() throws Exception;

	public abstract void close();
}
