/*
 * A dialog that lets the user browse directories and pick files or folders, then reports the
 * choice to a SelectorCallback under the id given to deploy. The constructor inflates the list
 * layout and routes button clicks, list taps and scroll events to this object. A SelectorAdapter
 * holds the listing and the selection. Nothing is listed or shown until deploy runs, and
 * subclasses fill the top area in onDeploy. Taps either enter directories or mark items, and long
 * taps switch marking on and off. OK, Cancel and cancel events each end in at most one callback
 * call.
 */
package org.me.file.selector;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.me.file.templates.Mode;
import org.me.file.templates.Type;

public abstract class Selector extends Dialog implements AbsListView.OnScrollListener,
		View.OnClickListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SelectorAdapter.AdapterCallback {

	/**
	 * Null until set by the constructor or setCallback; every report checks for null first, so a
	 * selector without a callback just dismisses.
	 */
	private SelectorCallback mSelectorCallback = null;
	/**
	 * Id given to deploy and passed back in each callback, so one callback can tell several
	 * selectors apart.
	 */
	private int mId = 0;
	private Context mContext;

	private Button mCancel;
	private Button mOk;
	private LinearLayout mTop;
	private ListView mList;
	private View mInflater;
	private SelectorAdapter mAdapter;
	private Type mType;
	private Mode mMode;
	/**
	 * Directory currently listed; replaced on each navigation and reported as the single result
	 * when a FOLDER selector is confirmed with nothing marked.
	 */
	private File mPatch;
	/**
	 * Written by onScrollStateChanged and read by the adapter through isScrolling while it builds
	 * rows.
	 */
	private volatile boolean isScrolling = false;

	public Selector(Context context) {
		this(context, null);
	}

	public Selector(Context context, SelectorCallback callback) {
		this(context, callback, R.style.file_selector_Dialog);
	}

	public Selector(Context context, SelectorCallback callback, int theme) {
		this(context, callback, theme, false);
	}

	/**
	 * The adapter gets this object as its AdapterCallback so it can ask whether the list is
	 * scrolling, and dark decides which icon variants it draws.
	 */
	public Selector(Context context, SelectorCallback callback, int theme,
			boolean dark) {
		super(context, theme);
		this.mContext = context;
		this.mSelectorCallback = callback;
		this.setOnCancelListener(this);

		this.mInflater = LayoutInflater.from(context).inflate(
				R.layout.file_selector_list, null);
		this.mTop = (LinearLayout) this.mInflater
				.findViewById(R.id.file_selector_top);
		this.mOk = (Button) this.mInflater
				.findViewById(R.id.file_selector_button_ok);
		this.mOk.setOnClickListener(this);
		this.mCancel = (Button) this.mInflater
				.findViewById(R.id.file_selector_button_cancel);
		this.mCancel.setOnClickListener(this);
		this.mList = (ListView) this.mInflater
				.findViewById(R.id.file_selector_list);
		this.mList.setOnItemClickListener(this);
		this.mList.setOnItemLongClickListener(this);
		this.mList.setOnScrollListener(this);
		this.mAdapter = new SelectorAdapter(context, this.mList, this, dark);
		this.mList.setAdapter(this.mAdapter);
		this.setContentView(this.mInflater);
	}

	/**
	 * Defaults to picking files with several marks allowed.
	 */
	public void deploy(int id) {
		this.deploy(id, Type.FILE, Mode.MULTI);
	}

	public void deploy(int id, Type type, Mode mode) {
		this.mId = id;
		// onDeploy runs before mType and mMode are assigned below, so during it they still hold
		// the previous deploy's values, or null on the first call.
		this.onDeploy(this.mContext, this.mTop);
		this.mType = type;
		this.mMode = mode;

		// Each deploy lists the directory PathManager.getPatch(null) returns, not the one the last
		// session ended in.
		this.mPatch = PathManager.getPatch(null);
		this.mAdapter.updateList(this.mPatch);
		this.show();
	}

	public void setCallback(SelectorCallback callback) {
		this.mSelectorCallback = callback;
	}

	/**
	 * Applied by the adapter on its next updateList, so set it before deploy or it only affects
	 * later directory changes.
	 */
	public void setFiltr(FilenameFilter filter) {
		this.mAdapter.setFiltr(filter);
	}

	public void setSorter(Comparator<File> sorter) {
		this.mAdapter.setSorter(sorter);
	}

	/**
	 * The adapter returns a copy, so changing this list leaves the selection as it was.
	 */
	public List<File> getSelections() {
		return this.mAdapter.getSelection();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.file_selector_button_ok) {
			// A FOLDER selector may be confirmed with nothing marked; any other type with an empty
			// selection is reported as nothing selected.
			if (!this.mAdapter.emptySelection() || this.mType == Type.FOLDER) {
				if (this.mSelectorCallback != null) {
					if (this.mType == Type.FOLDER) {
						// Nothing marked: the directory being viewed is the chosen folder, wrapped
						// in a one-element list.
						if (this.mAdapter.emptySelection()) {
							List<File> folder = new ArrayList<File>();
							folder.add(this.mPatch);
							this.mSelectorCallback.onItemsSelected(this.mId,
									folder, this.mContext, this.mTop);
						} else {
							this.mSelectorCallback.onItemsSelected(this.mId,
									this.mAdapter.getSelection(),
									this.mContext, this.mTop);
						}
					} else {
						this.mSelectorCallback.onItemsSelected(this.mId,
								this.mAdapter.getSelection(), this.mContext,
								this.mTop);
					}
				}
			} else {
				if (this.mSelectorCallback != null) {
					this.mSelectorCallback.onNothingSelected(this.mId,
							this.mContext, this.mTop);
				}
			}
		} else if (v.getId() == R.id.file_selector_button_cancel) {
			if (this.mSelectorCallback != null) {
				this.mSelectorCallback.onNothingSelected(this.mId,
						this.mContext, this.mTop);
			}
		}
		// Runs after a click on either button; dismiss does not fire the cancel listener, so
		// onCancel does not report a second time.
		this.dismiss();
	}

	/**
	 * Reached when the dialog is cancelled rather than dismissed, such as by the back key; the
	 * buttons never come here.
	 */
	public void onCancel(DialogInterface dialog) {
		if (this.mSelectorCallback != null) {
			this.mSelectorCallback.onNothingSelected(this.mId, this.mContext,
					this.mTop);
		}
	}

	/**
	 * For FILE selectors the tapped item sets the mode: a file turns marking on, a directory turns
	 * it off so the tap navigates. For other types the mode stays as the last long tap left it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int positon,
			long id) {
		File file = this.mAdapter.getItem(positon);
		if (this.mType == Type.FILE) {
			if (file.isFile()) {
				this.mAdapter.setSelectionState(true);
			} else {
				this.mAdapter.setSelectionState(false);
			}
		}
		if (this.mAdapter.getSelectionState()) {
			// Position 0 is the parent entry and is never marked. In MULTI, addSelection toggles,
			// so tapping a marked item unmarks it. SUNGLE clears first, so exactly the tapped item
			// stays marked.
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
			// Once the last mark is removed, marking ends and later taps navigate again.
			if (this.mAdapter.emptySelection()) {
				this.mAdapter.setSelectionState(false);
			}
		} else {
			// Navigating clears the selection, so marks from one directory are not carried into
			// the next.
			if (file.isDirectory()) {
				this.mPatch = PathManager.getPatch(file);
				this.mAdapter.updateList(this.mPatch);
				this.mAdapter.clearSelection();
			}
		}
	}

	/**
	 * A long tap on a matching entry toggles marking: turning it on marks the pressed item,
	 * turning it off drops every mark. Returning true consumes the press, so no normal tap
	 * follows.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int positon, long id) {
		File file = this.mAdapter.getItem(positon);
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
	 * False for a directory when picking files and for a file when picking folders; true in every
	 * other case.
	 */
	private boolean fitsType(File file) {
		return (file.isDirectory() && this.mType == Type.FILE)
				|| (file.isFile() && this.mType == Type.FOLDER) ? false : true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// ignored
	}

	/**
	 * While scrolling, the adapter shows the default icon instead of starting icon loads. When
	 * scrolling stops, invalidateViews rebuilds the visible rows so their icons load.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			this.isScrolling = false;
			this.mList.invalidateViews();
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

	/**
	 * Called from deploy with the dialog's context and the layout's top container, so a subclass
	 * can fill that area before the dialog shows.
	 */
	protected abstract void onDeploy(Context context, LinearLayout top);
}
