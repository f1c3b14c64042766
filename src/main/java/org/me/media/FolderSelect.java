/*
 * A folder-picking dialog built on Selector: it chooses Dialog_Dark or Dialog from
 * Global.isCustomTheme(), titles itself, and deploys the selector for Type.FOLDER with
 * Mode.SUNGLE, adding nothing of its own to the extra layout.
 */
package org.me.media;

import android.content.Context;
import android.widget.LinearLayout;

import org.me.file.selector.Selector;
import org.me.file.selector.SelectorCallback;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;
import org.ixsavo.camera.Global;
import org.ixsavo.camera.R;

public class FolderSelect extends Selector {

	public FolderSelect(Context activity, SelectorCallback resultExtractor) {
		// The same theme flag sets both the dialog style and the last constructor argument, so the
		// two always agree.
		super(activity, resultExtractor, Global.isCustomTheme() ? R.style.Dialog_Dark : R.style.Dialog, Global.isCustomTheme());
		setTitle(R.string.select_folder_title);
	}

	@Override
	protected void onDeploy(Context activity, LinearLayout more) {}

	@Override
	public void deploy(int resIdToolbar) {
		super.deploy(resIdToolbar, Type.FOLDER, Mode.SUNGLE);

	}

}
