/*
 * Collects picture formats in insertion order with one chosen default, which getSelection maps
 * back to a list index.
 */
package org.me.preview.camera;

import java.util.ArrayList;

public class SupportedPicture {
	public final ArrayList<PictureFormat> mList = new ArrayList<PictureFormat>();
	public PictureFormat mDefault = null;
	
	public SupportedPicture() {
		
	}
	
	public void add(PictureFormat supportedFormat) {
		mList.add(supportedFormat);
	}
	
	public void setDefault(PictureFormat defaultFormat) {
		mDefault = defaultFormat;
	}
	
	public ArrayList<PictureFormat> getList() {
		return mList;
	}
	
	/**
	 * Returns the index of the first entry equal to mDefault; if nothing matches or the list is
	 * empty it also returns 0.
	 */
	public int getSelection() {
		int position = 0;
		for(PictureFormat previewFormat : mList) {
			if(previewFormat.equals(mDefault))
				return position;
			position++;
		}
		return 0;
	}
}
