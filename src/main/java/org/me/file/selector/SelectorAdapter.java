/*
 * A list adapter that shows one directory's entries and tracks which of them are marked.
 * updateList reads the directory through the current filter and sorts it with the current sorter.
 * It then puts the parent directory at position 0, which getView draws as a back row. A file row
 * shows a cached icon, the default icon while the owner reports scrolling, or an icon started
 * through IconMatcher, and marked rows get a badge. The owner drives marking through addSelection,
 * clearSelection and the selection-state flag.
 */
package org.me.file.selector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.me.file.holders.WorkHolder;
import org.me.file.icons.IconMatcher;
import org.me.file.templates.DataCache;

public class SelectorAdapter extends BaseAdapter implements SelectorImplements {

	/**
	 * Lets the adapter ask its owner whether the list is scrolling, so getView can skip icon
	 * loading during a fling.
	 */
	public static interface AdapterCallback {
		public boolean isScrolling();
	}

	/**
	 * Row subviews found once per inflated row and kept in its tag, so recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder {
		ImageView icon;
		TextView name;
		TextView date;
		ImageView selector;
	}

	private static final String DOTS = "...";
	private final Context mContext;
	private final ListView mListView;
	private final LayoutInflater mInflater;
	private final PackageManager mPackage;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat();
	private final NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
	private final List<File> mFiles;
	private final List<File> mSelection;
	/**
	 * Icons keyed by file path; kept across directory changes and emptied only by closeList.
	 */
	private final DataCache<BitmapDrawable> mCache = new DataCache<BitmapDrawable>();
	/**
	 * Filter and sorter start as the SelectorImplements defaults and apply on the next updateList.
	 */
	private FilenameFilter mFilter = mDefaultFilter;
	private Comparator<File> mSorter = mDefaultSort;
	private File mPatch;
	/**
	 * Row count reported to the list; set together with mFiles in updateList and closeList.
	 */
	private int mCount = 0;
	/**
	 * Marking-mode flag stored for the owner; nothing in this adapter reads it.
	 */
	private boolean mIsSelection = false;
	/**
	 * 48 dp; the constructor turns it into pixels, e.g. 96 at density 2.0.
	 */
	private float mThumbSize = 48.0f;
	private AdapterCallback mCallBack = null;
	private BitmapDrawable mIconDefault;
	private boolean mDark = false;

	public SelectorAdapter(Context context, ListView list,
			AdapterCallback callback, boolean dark) {
		this.mFiles = new ArrayList<File>();
		this.mSelection = new ArrayList<File>();
		this.mContext = context;
		this.mListView = list;
		this.mCallBack = callback;
		// Dark icons are used only on Honeycomb and later; earlier versions always get the light
		// ones.
		this.mDark = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? dark
				: false;
		this.mInflater = LayoutInflater.from(context);
		this.mPackage = context.getApplicationContext().getPackageManager();
		this.mThumbSize *= context.getResources().getDisplayMetrics().density;
		if (this.mIconDefault == null) {
			this.mIconDefault = new BitmapDrawable(BitmapFactory.decodeResource(
					context.getResources(),
					this.mDark ? R.drawable.file_selector_file_dark
							: R.drawable.file_selector_file));
		}
	}

	public void setAdapter() {
		this.mListView.setAdapter(this);
	}

	public ListView getListView() {
		return this.mListView;
	}

	/**
	 * listFiles gives null when the directory cannot be listed, and other failures are logged.
	 * Either way the parent entry is still put at position 0.
	 */
	public void updateList(final File file) {
		this.mPatch = file;
		this.mFiles.clear();
		try {
			File[] files = file.listFiles(this.mFilter);
			if (files != null) {
				this.mFiles.addAll(Arrays.asList(files));
				Collections.sort(this.mFiles, this.mSorter);
			}
		} catch (Exception e) {
			Log.d("SelectorAdapter", "Listing file fail "
					+ e.getLocalizedMessage());
		}
		// The parent is inserted after sorting so the sorter cannot move it off position 0.
		this.mFiles.add(0, this.getParent(file));
		this.mCount = this.mFiles.size();

		this.notifyDataSetChanged();
	}

	public void closeList() {
		this.mFiles.clear();
		this.mCount = 0;
		this.mCache.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * At the file system root getParentFile gives null, so the listing falls back to the parent of
	 * the external storage directory.
	 */
	private File getParent(File file) {
		File parent = file.getParentFile();
		if (parent == null) {
			parent = Environment.getExternalStorageDirectory().getParentFile();
		}
		return parent;
	}

	public void setFiltr(FilenameFilter filter) {
		this.mFilter = filter;
	}

	public void setSorter(Comparator<File> sorter) {
		this.mSorter = sorter;
	}

	public void setSelectionState(boolean state) {
		this.mIsSelection = state;
	}

	public boolean getSelectionState() {
		return this.mIsSelection;
	}

	/**
	 * Toggles: a file already marked is removed. invalidateViews redraws the rows so their badges
	 * match.
	 */
	public void addSelection(File file) {
		if (this.mSelection.contains(file)) {
			this.mSelection.remove(file);
		} else {
			this.mSelection.add(file);
		}
		this.mListView.invalidateViews();
	}

	public void remSelection(File file) {
		this.mSelection.remove(file);
		this.mListView.invalidateViews();
	}

	/**
	 * Indexes the selection in the order items were marked, not the listing.
	 */
	public File getSelection(int pos) {
		return this.mSelection.get(pos);
	}

	/**
	 * Returns a copy, so callers cannot change the selection through it.
	 */
	public List<File> getSelection() {
		return new ArrayList<File>(this.mSelection);
	}

	public boolean emptySelection() {
		return this.mSelection.isEmpty();
	}

	public void clearSelection() {
		this.mSelection.clear();
		this.mListView.invalidateViews();
	}

	public int getCount() {
		return this.mCount;
	}

	public File getItem(int position) {
		return this.mFiles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.file_selector_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.file_selector_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.file_selector_name);
			holder.date = (TextView) convertView
					.findViewById(R.id.file_selector_date);
			holder.selector = (ImageView) convertView
					.findViewById(R.id.file_selector_selector);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final File file = this.mFiles.get(position);
		if (file != null) {
			if (file.isFile()) {
				if (this.mCache.containsKey(file.getPath())) {
					holder.icon.setImageDrawable(this.mCache.get(file.getPath()));
				} else {
					// During a scroll no load starts and the default icon shows; the idle redraw
					// comes back here to start it.
					if (!this.mCallBack.isScrolling()) {
						try {
							// The row shows a WorkHolder built from the matcher and the default
							// icon, and the matcher is handed the cache. If the executor refuses
							// the task, the WorkHolder stays in place.
							IconMatcher matcher = new IconMatcher(
									this.mPackage, holder.icon, this.mCache);
							holder.icon
									.setImageDrawable(new WorkHolder(
											matcher,
											this.mContext.getResources(),
											this.mIconDefault));
							matcher.execute(file.getPath(), this.mThumbSize);
						} catch (RejectedExecutionException rje) {
							Log.d("Can Not Get Icon", "Rejected Execution");
						}
					} else {
						holder.icon.setImageDrawable(this.mIconDefault);
					}
				}
			} else {
				// Position 0 is the parent entry and gets the back icon; other directories get the
				// folder icon.
				if (position == 0) {
					holder.icon
							.setImageResource(this.mDark ? R.drawable.file_selector_back_dark
									: R.drawable.file_selector_back);
				} else {
					holder.icon
							.setImageResource(this.mDark ? R.drawable.file_selector_folder_dark
									: R.drawable.file_selector_folder);
				}
			}

			// Recycled rows may still carry an old badge, so the background is reset whenever the
			// item is not marked.
			if (!this.mSelection.isEmpty()) {
				if (this.mSelection.contains(file)) {
					holder.selector
							.setBackgroundResource(R.drawable.file_selector_badge_overlay_normal_light);
				} else {
					holder.selector.setBackgroundResource(0);
				}
			} else {
				holder.selector.setBackgroundResource(0);
			}

			// The parent row shows DOTS, with the name of the listed directory on the second line.
			if (position == 0) {
				holder.name.setText(DOTS);
				holder.date.setText(this.mPatch.getName());
			} else {
				holder.name.setText(file.getName());
				// A file's second line reads like "1.5 KB | " followed by its modification time in
				// the resource's pattern.
				if (file.isFile()) {
					holder.date.setText(this.formatSize(file.length())
							+ " | "
							+ this.formatDate(file.lastModified(), this.mContext
									.getText(R.string.file_selector_datatime_format)
									.toString()));
				} else {
					holder.date.setText(this.formatDate(
							file.lastModified(),
							this.mContext.getText(
									R.string.file_selector_datatime_format)
									.toString()));
				}
			}
		}
		return convertView;
	}

	/**
	 * The pattern is reapplied on each call because one formatter serves every row.
	 */
	public String formatDate(long data, String pattern) {
		this.mDateFormat.applyLocalizedPattern(pattern);
		return this.mDateFormat.format(data);
	}

	/**
	 * Thresholds are strict, so exactly 1024 bytes prints "1024 B". 1536 bytes gives 1536 / 1024 =
	 * 1.5 and prints "1.5 KB", with at most one fraction digit and the locale's separator.
	 */
	public String formatSize(long size) {
		this.mNumberFormat.setMaximumFractionDigits(1);
		String value = null;
		if (size > 1024) {
			if (size > 1048576) {
				if (size > 1073741824) {
					value = this.mNumberFormat
							.format((double) size / 1073741824)
							.concat(G_BYTE_SYMBOL);
				} else {
					value = this.mNumberFormat
							.format((double) size / 1048576)
							.concat(M_BYTE_SYMBOL);
				}
			} else {
				value = this.mNumberFormat
						.format((double) size / 1024)
						.concat(K_BYTE_SYMBOL);
			}
		} else {
			value = String.valueOf(size).concat(BYTE_SYMBOL);
		}
		return value;
	}
}
