/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (not served by any registry): a marker icon,
 * kept as the drawable resource id it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    private final int resourceId;
    private boolean recycled;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** Marks the icon released; markers that already use it keep the resource id. */
    public void recycle() {
        recycled = true;
    }
}
