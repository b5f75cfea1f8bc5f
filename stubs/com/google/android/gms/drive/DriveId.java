/*
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveId: names a file of the
 * local Drive folder; the picker returns it under OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {

	/**
	 * A file name here, not a Drive resource id as in Play services.
	 */
	private final String name;

	public DriveId(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
