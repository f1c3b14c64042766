/*
 * Yields a ClientSocket; doInBackground calls it once per connection attempt.
 */
package org.me.client.camera.base;

public abstract class ClientDevice
{
	protected abstract ClientSocket createSocket() throws Exception;
}
