package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.activity.IndicatorFragmentActivity;

import java.util.ArrayList;

/**
 * Row of equal-width tab titles with an underline that follows the pager. Tapping a title moves
 * the pager to that tab; IndicatorFragmentActivity reports scrolling and switching back.
 */
public class TabIndicator extends LinearLayout implements View.OnClickListener {

    private final Paint linePaint = new Paint();
    private final int lineHeight;
    private final int selectedColor;
    private final int normalColor;
    private ViewPager pager;
    private int tabCount;
    private int currentTab;
    // The pager's horizontal scroll in pixels, as passed to onScrolled; -1 until the first call.
    private int pagerScrollX;

    public TabIndicator(Context context) {
        this(context, null);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        selectedColor = getResources().getColor(R.color.theme_color);
        normalColor = getResources().getColor(R.color.gray_txt);
        linePaint.setColor(selectedColor);
        // 2dp converted to pixels.
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
    }

    /**
     * Builds one title per tab and gives each TabInfo its title view. The tab index is kept as
     * the view's tag for onClick.
     */
    public void init(int startTab, ArrayList<IndicatorFragmentActivity.TabInfo> tabs, ViewPager pager) {
        this.pager = pager;
        removeAllViews();
        tabCount = tabs.size();
        for (int i = 0; i < tabCount; i++) {
            IndicatorFragmentActivity.TabInfo tab = tabs.get(i);
            TextView titleView = new TextView(getContext());
            titleView.setText(tab.getTitle());
            titleView.setGravity(Gravity.CENTER);
            // The boxed Integer tag is cast back in onClick.
            titleView.setTag(i);
            titleView.setOnClickListener(this);
            // Width 0 with weight 1 gives every title an equal share of the row.
            addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tab.setIndicatorView(titleView);
        }
        // Colours the start tab and sets currentTab, which places the line until the pager reports
        // a scroll.
        onSwitched(startTab);
        // Reset so a new set of tabs ignores the scroll from an earlier pager.
        pagerScrollX = -1;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        setCurrentTab((Integer) v.getTag());
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Only moves the pager; its page change then reaches onSwitched through the activity.
     */
    public void setCurrentTab(int index) {
        // With no pager or an index out of range, nothing happens.
        if (pager != null && index >= 0 && index < tabCount) {
            pager.setCurrentItem(index);
        }
    }

    public void onScrolled(int h) {
        pagerScrollX = h;
        invalidate();
    }

    public void onSwitched(int position) {
        // currentTab is stored even when out of range; colours only reach existing titles.
        currentTab = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? selectedColor : normalColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tabCount == 0 || pager == null) {
            return;
        }
        // Integer division: 1000px across 3 tabs gives 333 each, leaving 1px unused at the end.
        int tabWidth = getWidth() / tabCount;
        int pageWidth = pager.getWidth() + pager.getPageMargin();
        // One page of pager scroll moves the line by one tab width; until the pager reports a
        // scroll the line sits under the current tab.
        float left = pagerScrollX >= 0 && pageWidth > 0 ? (float) pagerScrollX * tabWidth / pageWidth : currentTab * tabWidth;
        canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth, getHeight(), linePaint);
    }
}
