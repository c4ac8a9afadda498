/*
 * Parcelable topic label carrying an id, name, description and hot flag, so it can be passed
 * between Android components.
 */
package com.aldelin.linkage.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ThemeLabel implements Parcelable {

	public ThemeLabel() {

	}

	public long id;
	public String name;
	public String description;
	/**
	 * Defaults to 1, so a label built with the no-arg constructor reads as not hot.
	 */
	public int isHot = 1;// 0热门话题 1非热门话题

	/**
	 * Reads long, string, string, int in exactly the order writeToParcel writes them; changing one
	 * order without the other corrupts the label.
	 */
	protected ThemeLabel(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.description = in.readString();
		this.isHot = in.readInt();
	}

	public static final Creator<ThemeLabel> CREATOR = new Creator<ThemeLabel>() {

		@Override
		public ThemeLabel createFromParcel(Parcel source) {
			return new ThemeLabel(source);
		}

		@Override
		public ThemeLabel[] newArray(int size) {
			return new ThemeLabel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * True only when the flag is 0; the default 1 or any other value gives false.
	 */
	public boolean isHot() {
		return isHot == 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeInt(this.isHot);
	}

}
