package com.zalsalix.onedrv.onedrive.Utils.LoginAd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * A banner image that two fingers zoom (1x to 3x). While it is zoomed in, the parent pager stops
 * paging, so a drag does not turn the page.
 */
public class PinchImageView extends AppCompatImageView {
    private ViewPager2 parentPager;
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale = Math.max(1f, Math.min(3f, scale * d.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                if (parentPager != null) parentPager.setUserInputEnabled(scale == 1f);
                return true;
            }
        });
    }

    public void setParentPager(ViewPager2 pager) {
        parentPager = pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return event.getPointerCount() > 1 || super.onTouchEvent(event);
    }
}
