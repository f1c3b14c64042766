/*
 * A Mode is parcelled as its ordinal and read back by indexing values(), so the order of the
 * constants is part of the parcel format.
 */
package org.me.file.templates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How many entries the selector chooses: several or a single one.
 */
public enum Mode implements Parcelable {
	MULTI, SUNGLE;

	public static final Parcelable.Creator<Mode> CREATOR = new Parcelable.Creator<Mode>() {
		@Override
		public Mode createFromParcel(Parcel source) {
			// An int outside 0 to 1 throws ArrayIndexOutOfBoundsException.
			return Mode.values()[source.readInt()];
		}

		@Override
		public Mode[] newArray(int size) {
			return new Mode[size];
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
