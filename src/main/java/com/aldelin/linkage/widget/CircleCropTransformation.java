package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Centre-crops the bitmap to the requested size first, then keeps the circle in its middle, so
 * the circle fills the smaller side of the target view.
 */
public class CircleCropTransformation extends CircleTransformation {

    public CircleCropTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // getConfig() can be null for some bitmaps; ARGB_8888 is used then.
        Bitmap reuse = pool.get(outWidth, outHeight, toTransform.getConfig() != null
                ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        Bitmap cropped = TransformationUtils.centerCrop(reuse, toTransform, outWidth, outHeight);
        // centerCrop returns the source itself when it already has the size, leaving reuse unused.
        if (reuse != null && reuse != cropped && !pool.put(reuse)) {
            reuse.recycle();
        }
        Bitmap result = circleCrop(pool, cropped);
        // The intermediate crop returns to the pool once the circle has been drawn from it. The
        // source itself is left alone.
        if (cropped != toTransform && !pool.put(cropped)) {
            cropped.recycle();
        }
        return result;
    }
}
