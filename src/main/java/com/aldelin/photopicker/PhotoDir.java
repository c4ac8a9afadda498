/*
 * A PhotoBase for a folder that adds a display name and a photo count, with path used as its
 * thumbnail image.
 */
package com.aldelin.photopicker;

/**
 * Model for PhotoDir
 */
public class PhotoDir extends PhotoBase {
    public String dirName;
    public int photoCount;

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
}
