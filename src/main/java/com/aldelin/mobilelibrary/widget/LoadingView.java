/*
 * ImageView that runs its drawable's frame animation only while it is attached and visible.
 * Attaching or becoming visible starts it, and detaching or turning GONE or INVISIBLE stops it. A
 * drawable that is not an AnimationDrawable is left alone, so start and stop then do nothing.
 */
package com.aldelin.mobilelibrary.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LoadingView extends ImageView {

    public LoadingView(Context context) {
        this(context, null);

    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void startFrameAnimation(){
        Drawable drawable = getDrawable();
        if(drawable instanceof AnimationDrawable){
            ((AnimationDrawable)drawable).start();
        }
    }

    public void stopFrameAnimation(){
        Drawable drawable = getDrawable();
        if(drawable instanceof AnimationDrawable){
            ((AnimationDrawable)drawable).stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startFrameAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before the superclass detaches so the animation does not keep running on a view
        // that is no longer in a window.
        stopFrameAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also called for visibility changes on an ancestor; changedView may be a parent, but only
        // the new visibility value is checked.
        if(visibility == View.GONE || visibility == View.INVISIBLE){
            stopFrameAnimation();
        }else{
            startFrameAnimation();
        }
    }
}
