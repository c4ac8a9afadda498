/*
 * ImageView whose images load through Glide. Each setter builds a request for a resource id or
 * URI, and applyRequest adds the optional transformations and loads the result into this view. The
 * placeholder and error fields, the transformation and the circle flag must be set before a load
 * call to affect it.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.aldelin.linkage.R;

public class RemoteImageView extends ImageView {

    /**
     * Added to every request when not null; subclasses may preset it.
     */
    BitmapTransformation transformation;
    boolean              circle = false;
    protected int defaultImageResource = R.drawable.default_image_loading;
    protected int errorImageResource = R.drawable.default_image_loading;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The custom transformation is added before the circle crop, and into(this) starts the load.
     */
    private void applyRequest(DrawableRequestBuilder requestBuilder) {
        if (transformation != null) {
            requestBuilder.transform(transformation);
        }
        if (circle) {
            requestBuilder.transform(new CircleCropTransformation(getContext()));
        }
        requestBuilder.into(this);
    }

    public void setCircle(boolean value) {
        circle = value;
    }

    public void setDefaultImageResource(Integer resId) {
        defaultImageResource = resId;
    }
    
    public void setErrorImageResource(Integer resId) {
        errorImageResource = resId;
    }

    /**
     * Uses the same resource as image, placeholder and error, with no animation.
     */
    public void setImage(int resourceId) {
        applyRequest(Glide
                .with(getContext())
                .load(resourceId)
                .dontAnimate()
                .placeholder(resourceId)
                .error(resourceId));
    }

    /**
     * Replaces ImageView's direct set with a Glide load sized to 100 by 80 pixels.
     */
    @Override
    public void setImageResource(int resourceId) {
        applyRequest(Glide
                .with(getContext())
                .load(resourceId)
                .dontAnimate()
                .placeholder(resourceId)
                .override(100, 80)
                .error(resourceId));
    }

    /**
     * Only URI loads use the default and error resource fields.
     */
    public void setImageUri(String uri) {
        applyRequest(Glide
                .with(getContext()).load(uri)
                .placeholder(defaultImageResource)
                .error(errorImageResource));
    }

    public void setTransformation(BitmapTransformation transformation) {
        this.transformation = transformation;
    }
}
