package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;

/**
 * 地图缩放按钮：+ 放大一级，- 缩小一级
 */
public class ZoomControlView extends LinearLayout implements View.OnClickListener {

    private final TextView zoomInButton;
    private final TextView zoomOutButton;
    private BaiduMap baiduMap;

    public ZoomControlView(Context context) {
        this(context, null);
    }

    public ZoomControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Creation order matters: the first button made is the top one and gets the separator
        // margin.
        zoomInButton = createButton("+");
        zoomOutButton = createButton("−");
    }

    private TextView createButton(String text) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        button.setTextColor(Color.DKGRAY);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.WHITE);
        button.setOnClickListener(this);
        LayoutParams params = new LayoutParams(size, size);
        // One pixel between the buttons shows the background as a separator.
        params.bottomMargin = getChildCount() == 0 ? 1 : 0;
        addView(button, params);
        return button;
    }

    /**
     * Binds the buttons to the map. The zoom keeps the map's current centre; the location given
     * here is not needed for that, since the caller has already centred the map on it.
     */
    public void setMapAndCenter(BaiduMap baiduMap, double latitude, double longitude) {
        this.baiduMap = baiduMap;
    }

    @Override
    public void onClick(View v) {
        // Taps before setMapAndCenter do nothing.
        if (baiduMap == null) {
            return;
        }
        if (v == zoomInButton) {
            // Zooms by one level relative to the current zoom, animated.
            baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomBy(1));
        } else if (v == zoomOutButton) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomBy(-1));
        }
    }
}
