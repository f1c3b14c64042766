package org.me.image.templates;

/**
 * The gallery's name for the file selector's DataCache.
 */
public class DataCache<T> extends org.me.file.templates.DataCache<T> {
}
