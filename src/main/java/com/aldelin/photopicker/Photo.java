/*
 * A PhotoBase whose equality and hash depend only on path, so two instances with the same path
 * count as the same photo in lists and sets. Its CREATOR rebuilds Photo objects from a parcel
 * through the shared field reader in PhotoBase.
 */
package com.aldelin.photopicker;

import android.os.Parcel;

/**
 * Model for a photo object
 */
public class Photo extends PhotoBase {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Photo another = (Photo) o;
        // Tag and label are ignored, and path must be non-null on this side.
        return path.equals(another.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return readItem(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return newItemArray(size);
        }

        public Photo readItem(Parcel source) {
            // Fills a fresh Photo in the order that writeToParcel wrote the fields.
            return readFromParcel(source, new Photo());
        }

        public Photo[] newItemArray(int size) {
            return new Photo[size];
        }
    };
}
