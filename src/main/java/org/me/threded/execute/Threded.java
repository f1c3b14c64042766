package org.me.threded.execute;

import org.me.core.MultiThreded;

/**
 * The file selector's name for MultiThreded.
 */
public abstract class Threded<Params, Progress, Result> extends MultiThreded<Params, Progress, Result> {
}
