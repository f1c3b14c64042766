/*
 * A Type is written into a parcel as its ordinal and read back through values(), so FILE travels
 * as 0 and FOLDER as 1; reordering the constants changes how written parcels decode.
 */
package org.me.file.templates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the selector chooses: files or folders.
 */
public enum Type implements Parcelable {
	FILE, FOLDER;

	public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
		@Override
		public Type createFromParcel(Parcel source) {
			return Type.values()[source.readInt()];
		}

		@Override
		public Type[] newArray(int size) {
			return new Type[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
}
