package org.caltebex.stabilty.stacktrace;

/**
 * Marks the classes of the crash report package.
 */
public interface ExceptionConstant {
}
