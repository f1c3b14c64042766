/*
 * Receives a selector's outcome for a deploy id: the chosen files, or notice that nothing was
 * chosen.
 */
package org.me.file.selector;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

public interface SelectorCallback {

	public void onItemsSelected(int id, List<File> list, Context context,
			LinearLayout top);

	public void onNothingSelected(int id, Context context, LinearLayout top);
}
