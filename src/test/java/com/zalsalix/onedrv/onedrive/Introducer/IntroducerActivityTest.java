package com.zalsalix.onedrv.onedrive.Introducer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.introducer.IntroducerWebFragment;
import app.introducer.InvitedPortalFragment;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settingsweb.SettingViewFragment;

/** The introducer's screen: three tabs under a bottom bar; a pushed page goes when the screen is cleared. */
@RunWith(RobolectricTestRunner.class)
public class IntroducerActivityTest {
    private static Fragment shown(IntroducerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.container && !f.isHidden()) return f;
        }
        return null;
    }

    /**
     * The screen switches AppCompat's process-wide night mode, which recreates every live activity; the ones earlier
     * tests left in this JVM are not this app's run, so AppCompat forgets them first.
     */
    @org.junit.Before
    public void forgetEarlierTestsActivities() throws Exception {
        java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    @Test
    public void theBottomBarSwitchesTabsAndClearingPopsAPushedPage() {
        GlobalState.driverMid = GlobalState.nickname = "";
        // The stored night mode matches the one in force, so earlier tests' screens are not recreated.
        PrefsHelper.writeBoolean(RuntimeEnvironment.getApplication(), PrefsHelper.dphVarsPrefs, "nightMode",
                AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        IntroducerActivity activity = Robolectric.buildActivity(IntroducerActivity.class).setup().get();
        assertTrue(shown(activity) instanceof IntroducerWebFragment);

        activity.findViewById(R.id.tab_portal).performClick();
        assertTrue(shown(activity) instanceof InvitedPortalFragment);
        activity.findViewById(R.id.tab_settings).performClick();
        assertTrue(shown(activity) instanceof SettingViewFragment);

        Fragment page = new Fragment();
        activity.showFragment(page);
        assertTrue(shown(activity) == page);
        activity.clearUi();
        assertTrue(shown(activity) instanceof SettingViewFragment);
        assertFalse(page.isAdded());
    }
}
