/*
 * Stand-in for the BottomBar library (not served on Maven Central): one tab of a BottomBar, its
 * title as set in the layout, followed by the badge count while that is above zero.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class BottomBarTab extends AppCompatTextView {
    private CharSequence title;

    public BottomBarTab(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        title = getText();
        setGravity(Gravity.CENTER);
    }

    public void setBadgeCount(int count) {
        setText(count > 0 ? title + " (" + count + ")" : title);
    }
}
