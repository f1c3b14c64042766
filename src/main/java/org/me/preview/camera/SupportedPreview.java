/*
 * Collects preview formats in insertion order with one chosen default, which getSelection maps
 * back to a list index.
 */
package org.me.preview.camera;

import java.util.ArrayList;

public class SupportedPreview {
	public final ArrayList<PreviewFormat> mList = new ArrayList<PreviewFormat>();
	public PreviewFormat mDefault = null;
	
	public SupportedPreview() {
		
	}
	
	public void add(PreviewFormat supportedFormat) {
		mList.add(supportedFormat);
	}
	
	public void setDefault(PreviewFormat defaultFormat) {
		mDefault = defaultFormat;
	}
	
	public ArrayList<PreviewFormat> getList() {
		return mList;
	}
	
	/**
	 * Returns the index of the first entry equal to mDefault; if nothing matches or the list is
	 * empty it also returns 0.
	 */
	public int getSelection() {
		int position = 0;
		for(PreviewFormat previewFormat : mList) {
			if(previewFormat.equals(mDefault))
				return position;
			position++;
		}
		return 0;
	}
}
