/*
 * Stand-in for the Umeng share SDK's UMImage (not served by any registry): an image to share,
 * given as a URL or as a drawable resource id.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    final String url;
    final int resourceId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resourceId = 0;
    }

    public UMImage(Context context, int resourceId) {
        this.url = null;
        this.resourceId = resourceId;
    }
}
