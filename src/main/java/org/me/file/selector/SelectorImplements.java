/*
 * Size suffixes plus the default filter and sorter, which SelectorAdapter takes by implementing
 * this interface.
 */
package org.me.file.selector;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

public interface SelectorImplements {

	public static final String BYTE_SYMBOL = " B";
	public static final String K_BYTE_SYMBOL = " KB";
	public static final String M_BYTE_SYMBOL = " MB";
	public static final String G_BYTE_SYMBOL = " GB";
	public static final String EMPTY_BYTE_SYMBOL = "0 B";

	/**
	 * Hidden entries are left out; directories also need read and write access, while files need
	 * only read access.
	 */
	public static final FilenameFilter mDefaultFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File file = new File(dir, filename);
			boolean action = true;
			if (file.isDirectory()) {
				if (!(file.canWrite() && file.canRead())) {
					action = false;
				}
				if (file.isHidden()) {
					action = false;
				}
			} else {
				if (!file.canRead()) {
					action = false;
				}
				if (file.isHidden()) {
					action = false;
				}
			}
			return action;
		}
	};

	/**
	 * Directories sort before files, and within each group names compare ignoring case. So "apps"
	 * comes before "Music", and a folder "z" comes before the file "a.txt".
	 */
	public static final Comparator<File> mDefaultSort = new Comparator<File>() {
		public int compare(File lhs, File rhs) {
			int compare = 0;
			if (lhs.isDirectory() && !rhs.isDirectory()) {
				compare = -1;
			} else if (!lhs.isDirectory() && rhs.isDirectory()) {
				compare = 1;
			} else {
				compare = lhs.getName().compareToIgnoreCase(rhs.getName());
			}
			return compare;
		}
	};

}
