/*
 * Shows the files of FrameSaver's folder in a GridView fed by ImageAdapter and reloads the list on
 * every resume and after each action. When loading ends, onFinish shows the empty view if no files
 * came. Modal multi-choice selection opens an action menu. Delete asks through DialogCustom and
 * acts in onPositive. Move opens FolderSelect and acts in onItemsSelected. Both read the checked
 * files through getSelected, then call done, which closes the selection and reloads.
 */
package org.ixsavo.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.me.core.Implements;
import org.me.file.selector.SelectorCallback;
import org.me.media.FolderSelect;
import org.me.media.FrameSaver;
import org.me.media.ImageAdapter;
import org.me.options.widget.DialogCustom;

/**
 * The gallery of the storage folder. A tap opens a file; a long press starts selecting files,
 * which the menu deletes or moves into another folder.
 */
public class Images extends Activity implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, ImageAdapter.LoadingFinish, DialogCustom.HazeCallback, SelectorCallback {

	/**
	 * Ids passed to DialogCustom and FolderSelect.
	 */
	public static final int DELETE_FILES = 1;
	/**
	 * Each id comes back in the callback so it can tell which request answered.
	 */
	public static final int MOVE_FILES = 2;

	private GridView mList;
	private View mEmpty;
	private ImageAdapter mAdapter;
	/**
	 * Set while the action menu is open and null otherwise, so done can close it.
	 */
	private ActionMode mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		Global.applyCustomTheme(this);
		super.onCreate(savedInstanceState);
		Implements.setSystemBarsColor(this, Implements.getResourceFromTheme(this, R.attr.color_status_bar_color));
		setContentView(R.layout.view_list_image);
		mEmpty = findViewById(R.id.empty);
		mAdapter = new ImageAdapter(this);
		mList = (GridView) findViewById(R.id.list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mList.setMultiChoiceModeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each return, so files changed while away, for example through an opened
		// viewer, show up.
		update();
	}

	private void update() {
		mAdapter.updateList(FrameSaver.createFolder(this).getPath(), this);
	}

	@Override
	public void onFinish() {
		// Called by the adapter when a load ends; an empty folder shows the empty view instead of
		// the grid.
		mEmpty.setVisibility(mAdapter.isList() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final File file = mAdapter.getItem(position);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), Implements.getMimeType(file.getPath()));
		startActivity(Intent.createChooser(intent, getText(R.string.open_using)));
	}

	private List<File> getSelected() {
		final List<File> files = new ArrayList<File>();
		// Unchecked positions may remain with the value false, so only true entries count; keyAt
		// gives the adapter position.
		final SparseBooleanArray checked = mList.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				files.add(mAdapter.getItem(checked.keyAt(i)));
			}
		}
		return files;
	}

	/**
	 * Ends the selection and lists the folder again.
	 */
	private void done() {
		if (mMode != null) {
			// Finishing the mode clears the checks and triggers onDestroyActionMode, which sets
			// mMode to null.
			mMode.finish();
		}
		update();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mMode = mode;
		getMenuInflater().inflate(R.menu.menu_images, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// false: the menu inflated in onCreateActionMode stays as it is.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_menu:
			new DialogCustom(this, DELETE_FILES, R.string.delete_title, R.string.delete_question, this).deploy(R.string.ok, R.string.cancel);
			return true;
		case R.id.move_menu:
			new FolderSelect(this, this).deploy(MOVE_FILES);
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	}

	@Override
	public void onPositive(DialogCustom alert, int id) {
		if (id == DELETE_FILES) {
			// Every checked file is deleted, then the selection ends and the folder is listed
			// again.
			for (final File file : getSelected()) {
				file.delete();
			}
			done();
		}
	}

	@Override
	public void onNegative(int id) {
	}

	@Override
	public void onItemsSelected(int id, List<File> list, Context context, LinearLayout top) {
		if (id == MOVE_FILES) {
			// The first chosen folder is the destination.
			final File folder = list.get(0);
			boolean moved = true;
			for (final File file : getSelected()) {
				// &= keeps false once any rename fails: with three files and the second failing,
				// moved ends false and the error toast shows, though the other two were still
				// moved.
				moved &= file.renameTo(new File(folder, file.getName()));
			}
			Toast.makeText(getApplicationContext(), moved ? R.string.move_menu_ok : R.string.move_menu_er, Toast.LENGTH_SHORT).show();
			done();
		}
	}

	@Override
	public void onNothingSelected(int id, Context context, LinearLayout top) {
	}
}
