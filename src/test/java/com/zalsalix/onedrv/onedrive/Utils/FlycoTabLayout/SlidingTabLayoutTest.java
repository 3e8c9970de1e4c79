package com.zalsalix.onedrv.onedrive.Utils.FlycoTabLayout;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tabs.TabSelectListener;

/** The reserve screen's service tabs: a pick from its dialog or a tap selects; a tap on the selected tab reselects. */
@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void selectingAndReselectingTabsReachTheListener() {
        SlidingTabLayout tabs = new SlidingTabLayout(RuntimeEnvironment.getApplication(), null);
        tabs.setData(Arrays.asList("機場", "長照"));
        List<String> heard = new ArrayList<>();
        tabs.setOnTabSelectListener(new TabSelectListener() {
            @Override
            public void onTabSelected(int position) {
                heard.add("select " + position);
            }

            @Override
            public void onTabReselected(int position) {
                heard.add("reselect " + position);
            }
        });
        ViewGroup row = (ViewGroup) tabs.getChildAt(0);

        tabs.setCurrentTab(1);
        row.getChildAt(1).performClick();
        row.getChildAt(0).performClick();

        assertEquals(Arrays.asList("select 1", "reselect 1", "select 0"), heard);
    }
}
