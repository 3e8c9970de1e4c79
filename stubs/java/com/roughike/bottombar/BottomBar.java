/*
 * Stand-in for the BottomBar library (not served on Maven Central): a row of the BottomBarTab
 * views laid out inside it. A tap on a tab selects it and tells the select listener its id; a tap
 * on the selected tab tells the reselect listener. The first tab starts selected; a screen made
 * anew selects the tab that was selected (the listener is not told).
 */
package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;
    private int currentTabId = View.NO_ID;

    public BottomBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BottomBarTab) {
            if (currentTabId == View.NO_ID) {
                currentTabId = child.getId();
                child.setSelected(true);
            }
            child.setOnClickListener(v -> onTabClicked(v.getId()));
        }
    }

    private void onTabClicked(int tabId) {
        if (tabId == currentTabId) {
            if (reselectListener != null) {
                reselectListener.onTabReSelected(tabId);
            }
            return;
        }
        selectTabWithId(tabId);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("tab", currentTabId);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        BottomBarTab tab = getTabWithId(bundle.getInt("tab"));
        if (tab != null) {
            mark(tab);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    public BottomBarTab getTabWithId(int tabId) {
        return findViewById(tabId);
    }

    public void selectTabWithId(int tabId) {
        BottomBarTab tab = getTabWithId(tabId);
        if (tab == null) {
            return;
        }
        mark(tab);
        if (selectListener != null) {
            selectListener.onTabSelected(tabId);
        }
    }

    private void mark(BottomBarTab tab) {
        BottomBarTab previous = getTabWithId(currentTabId);
        if (previous != null) {
            previous.setSelected(false);
        }
        tab.setSelected(true);
        currentTabId = tab.getId();
    }
}
