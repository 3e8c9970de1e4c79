package com.zalsalix.onedrv.onedrive.Utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The marquee reports the end of each full pass, which the map screen waits for to reload its texts. */
@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {

    @Test
    public void reportsTheEndOfEachPassAndStartsOver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarqueeTextView marquee = new MarqueeTextView(activity, null);
        activity.setContentView(marquee, new ViewGroup.LayoutParams(300, 60));
        marquee.setText("跑馬燈訊息");
        List<String> changes = new ArrayList<>();
        marquee.setOnStateChangeListener((prev, next) -> changes.add(prev + ">" + next));

        marquee.startScroll();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertEquals("IDLE>SCROLLING", changes.get(0));
        assertEquals("SCROLLING>AFTER_ONCE_FINISHED", changes.get(1));
        assertEquals("AFTER_ONCE_FINISHED>SCROLLING", changes.get(2));
    }

    /** An empty list gives the map's marquee empty text: it makes no passes (each pass reloads the texts). */
    @Test
    public void emptyTextMakesNoPass() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarqueeTextView marquee = new MarqueeTextView(activity, null);
        activity.setContentView(marquee, new ViewGroup.LayoutParams(300, 60));
        marquee.setText("跑馬燈訊息");
        marquee.startScroll();
        List<String> changes = new ArrayList<>();
        marquee.setOnStateChangeListener((prev, next) -> changes.add(prev + ">" + next));

        marquee.setText("");
        marquee.startScroll();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertEquals(new ArrayList<String>(), changes);
    }
}
