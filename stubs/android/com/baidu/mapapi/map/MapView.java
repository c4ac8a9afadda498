/*
 * Stand-in for the Baidu map SDK's MapView (not served by any registry): a plain FrameLayout
 * that owns a BaiduMap (no tiles are drawn). Touches on the view are passed to the map's touch
 * listener; onDestroy releases the map's markers and listeners.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();
    private boolean zoomControlsShown = true;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty here; the Baidu SDK's MapView resumes and pauses its rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    /** This stand-in draws no zoom controls; the flag is only kept. */
    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.dispatchTouch(event);
        return super.dispatchTouchEvent(event);
    }
}
