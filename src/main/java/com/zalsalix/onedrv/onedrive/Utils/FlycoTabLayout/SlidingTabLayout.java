package com.zalsalix.onedrv.onedrive.Utils.FlycoTabLayout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tabs.TabSelectListener;

/**
 * A horizontally scrolling row of tabs, one for each title given to setData. Selecting a tab, by a
 * tap or by setCurrentTab, marks it, scrolls it into view and tells the listener; a tap on the
 * selected tab tells the listener it was reselected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private TabSelectListener listener;
    private int currentTab = -1;

    public SlidingTabLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer);
    }

    public void setData(List<String> titles) {
        tabsContainer.removeAllViews();
        currentTab = -1;
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(v -> onTabClicked(position));
            tabsContainer.addView(tab);
        }
        if (!titles.isEmpty()) {
            markTab(0);
        }
    }

    public void setOnTabSelectListener(TabSelectListener listener) {
        this.listener = listener;
    }

    public void setCurrentTab(int position) {
        if (position < 0 || position >= tabsContainer.getChildCount() || position == currentTab) {
            return;
        }
        markTab(position);
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    private void onTabClicked(int position) {
        if (position == currentTab) {
            if (listener != null) {
                listener.onTabReselected(position);
            }
        } else {
            setCurrentTab(position);
        }
    }

    private void markTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
    }
}
