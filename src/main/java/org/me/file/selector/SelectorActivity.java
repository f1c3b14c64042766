/*
 * An activity form of the selector that browses directories with the same tap and long-tap rules
 * and returns the choice as its result instead of through a callback. onCreate builds the list and
 * adapter, reads the optional TYPE and MODE extras, and lists the starting directory. OK returns
 * RESULT_OK with TYPE echoed and the chosen paths as a string list under LIST. Cancel, back, and
 * an empty confirmation for anything but FOLDER return RESULT_CANCELED.
 */
package org.me.file.selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.me.file.templates.Mode;
import org.me.file.templates.Type;

public class SelectorActivity extends Activity implements AbsListView.OnScrollListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SelectorAdapter.AdapterCallback {

	/**
	 * Keys shared by the launching intent (TYPE, MODE) and the result intent (TYPE, LIST).
	 */
	public static final String LIST = "list";
	public static final String TYPE = "type";
	public static final String MODE = "mode";

	private SelectorAdapter mAdapter;
	private Type mType;
	private Mode mMode;
	private File mPatch;
	private volatile boolean isScrolling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These defaults apply where the intent's extras hold no TYPE or no MODE.
		this.mType = Type.FILE;
		this.mMode = Mode.SUNGLE;
		this.setContentView(R.layout.file_selector_list);
		Button ok = (Button) this.findViewById(R.id.file_selector_button_ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) this
				.findViewById(R.id.file_selector_button_cancel);
		cancel.setOnClickListener(this);
		ListView list = (ListView) this.findViewById(R.id.file_selector_list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		this.mAdapter = new SelectorAdapter(this, list, this, false);
		// Here the adapter attaches itself to the list, whereas the dialog calls setAdapter on the
		// list directly.
		this.mAdapter.setAdapter();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Both extras are read as Parcelables, so callers must store Type and Mode values
			// through the Parcelable form of putExtra.
			if (bundle.getParcelable(TYPE) != null) {
				this.mType = (Type) bundle.getParcelable(TYPE);
			}
			if (bundle.getParcelable(MODE) != null) {
				this.mMode = (Mode) bundle.getParcelable(MODE);
			}
		}
		// Browsing starts from whatever PathManager.getPatch(null) returns.
		this.mPatch = PathManager.getPatch(null);
		this.mAdapter.updateList(this.mPatch);
	}

	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.file_selector_button_ok) {
			// An empty selection counts as a cancel unless folders are being picked, where it
			// means the directory on screen.
			if (this.mAdapter.emptySelection() && this.mType != Type.FOLDER) {
				this.setResult(RESULT_CANCELED);
				this.finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra(TYPE, (Parcelable) this.mType);
				// Results are plain path strings, one per chosen item, in the order they were
				// marked.
				ArrayList<String> list = new ArrayList<String>();
				if (this.mType == Type.FOLDER) {
					if (this.mAdapter.emptySelection()) {
						list.add(this.mPatch.getPath());
					} else {
						List<File> dir = this.mAdapter.getSelection();
						for (File file : dir) {
							list.add(file.getPath());
						}
					}
				} else {
					List<File> file = this.mAdapter.getSelection();
					for (File f : file) {
						list.add(f.getPath());
					}
				}
				intent.putStringArrayListExtra(LIST, list);
				this.setResult(RESULT_OK, intent);
				this.finish();

			}
		} else if (v.getId() == R.id.file_selector_button_cancel) {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int positon,
			long id) {
		File file = this.mAdapter.getItem(positon);
		// For FILE a tapped file turns marking on and a directory turns it off; for other types
		// only long taps change the mode.
		if (this.mType == Type.FILE) {
			if (file.isFile()) {
				this.mAdapter.setSelectionState(true);
			} else {
				this.mAdapter.setSelectionState(false);
			}
		}
		if (this.mAdapter.getSelectionState()) {
			// Position 0 is the parent entry and is never marked; SUNGLE clears before adding so
			// one item stays marked.
			if (positon > 0 && this.fitsType(file)) {
				switch (this.mMode) {
				case MULTI:
					this.mAdapter.addSelection(file);
					break;
				case SUNGLE:
					this.mAdapter.clearSelection();
					this.mAdapter.addSelection(file);
					break;
				}
			}
			if (this.mAdapter.emptySelection()) {
				this.mAdapter.setSelectionState(false);
			}
		} else {
			// Entering a directory also drops every mark.
			if (file.isDirectory()) {
				this.mPatch = PathManager.getPatch(file);
				this.mAdapter.updateList(this.mPatch);
				this.mAdapter.clearSelection();
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int positon, long id) {
		File file = this.mAdapter.getItem(positon);
		// A long tap on a matching entry turns marking on with that item marked, or off with all
		// marks dropped; true consumes the press.
		if (positon > 0 && this.fitsType(file)) {
			if (this.mAdapter.getSelectionState()) {
				this.mAdapter.setSelectionState(false);
				this.mAdapter.clearSelection();
			} else {
				this.mAdapter.setSelectionState(true);
				this.mAdapter.addSelection(file);
			}
		}
		return true;
	}

	/**
	 * Rejects directories when picking files and files when picking folders.
	 */
	private boolean fitsType(File file) {
		return (file.isDirectory() && this.mType == Type.FILE)
				|| (file.isFile() && this.mType == Type.FOLDER) ? false : true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// ignored
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			this.isScrolling = false;
			// The activity keeps no list field, so the list comes from the adapter; redrawing it
			// loads icons skipped while scrolling.
			ListView list = this.mAdapter.getListView();
			list.invalidateViews();
			break;
		case SCROLL_STATE_FLING:
		case SCROLL_STATE_TOUCH_SCROLL:
			this.isScrolling = true;
			break;
		}
	}

	public boolean isScrolling() {
		return this.isScrolling;
	}
}
