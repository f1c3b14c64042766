/*
 * Binds an IconMatcher task to an image view's drawable, so the task can later read it back
 * through getTask and check that the view still awaits its result.
 */
package org.me.file.holders;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import org.me.file.icons.IconMatcher;
import org.me.file.templates.WorkerDrawable;

public final class WorkHolder extends WorkerDrawable<IconMatcher> {
	
    public WorkHolder(IconMatcher holder) {
    	super(holder);
    }
	
    public WorkHolder(IconMatcher holder, Resources res, BitmapDrawable bitmap) {
    	super(holder, res, bitmap);
    }
    	
}
