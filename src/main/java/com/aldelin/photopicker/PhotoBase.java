/*
 * Parcelable holder for tag, label and path strings. writeToParcel writes the three strings in
 * that order, and readFromParcel reads them back in the same order into an instance the caller
 * supplies. This lets subclasses reuse the reader with their own type.
 */
package com.aldelin.photopicker;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoBase implements Parcelable {

    public String tag;

    public String label;

    public String path;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in readFromParcel, or the fields come back swapped.
        dest.writeString(tag);
        dest.writeString(label);
        dest.writeString(path);
    }

    public static final Creator<PhotoBase> CREATOR = new Creator<PhotoBase>() {
        @Override
        public PhotoBase createFromParcel(Parcel source) {
            return readItem(source);
        }

        @Override
        public PhotoBase[] newArray(int size) {
            return newItemArray(size);
        }

        public PhotoBase readItem(Parcel source) {
            return readFromParcel(source, new PhotoBase());
        }

        public PhotoBase[] newItemArray(int size) {
            return new PhotoBase[size];
        }
    };

    /**
     * Fills and returns the very object passed in, or returns null if either argument is null, in
     * which case nothing is read.
     */
    public static <T extends PhotoBase> T readFromParcel(Parcel source, T item) {
        if (item == null) return null;
        if (source == null) return null;
        item.tag = source.readString();
        item.label = source.readString();
        item.path = source.readString();
        return item;
    }
}
