/*
 * A HashMap whose methods all lock on the cache itself, so several threads can read and write it;
 * a put with an existing key replaces that key's value.
 */
package org.me.file.templates;

import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnails cached by path, shared by the list's loaders.
 */
public class DataCache<T> {

	private final Map<String, T> mCache = new HashMap<String, T>();

	public synchronized boolean containsKey(String key) {
		return mCache.containsKey(key);
	}

	public synchronized T get(String key) {
		return mCache.get(key);
	}

	public synchronized void put(String key, T value) {
		mCache.put(key, value);
	}

	public synchronized void clear() {
		mCache.clear();
	}
}
