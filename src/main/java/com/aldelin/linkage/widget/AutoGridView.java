package com.aldelin.linkage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 显示全部行的GridView，用于ScrollView中
 */
public class AutoGridView extends GridView {

    public AutoGridView(Context context) {
        super(context);
    }

    public AutoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in NoScrollListView, a very large AT_MOST height makes GridView measure every row,
        // so the grid is as tall as its content and never scrolls.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // The shift keeps the size within the 30 bits a MeasureSpec stores. The top two bits hold
        // the mode, so MAX_VALUE itself would not fit.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
