package com.zalsalix.onedrv.onedrive.Utils.FlycoTabLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling row of tabs, as laid out in its layout.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    public SlidingTabLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
