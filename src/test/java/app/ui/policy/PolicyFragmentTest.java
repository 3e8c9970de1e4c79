package app.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.binding.TabWebBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainScreen;

/** The insurance policy: the policy page for the driver's pin, the update page on the second tab, back closes it. */
@RunWith(RobolectricTestRunner.class)
public class PolicyFragmentTest {
    @Rule
    public final MainScreen screens = new MainScreen();

    @Test
    public void loadsThePolicyForTheDriverAndEachTabItsPage() throws Exception {
        MainActivity main = screens.open();
        GlobalState.nickname = "D007";
        PolicyFragment screen = MainScreen.show(main, new PolicyFragment());
        TabWebBinding view = TabWebBinding.bind(screen.getView());
        assertEquals("保險單", view.toolbar.title.getText().toString());
        assertEquals(View.GONE, view.toolbar.shareButton.getVisibility());
        assertEquals("https://faq.service.example/policy?Pin12=D007", shadowOf(view.webView).getLastLoadedUrl());

        // The layout gives no tabs; two are added as a host would, and the second shows the update page.
        view.tabLayout.addTab(view.tabLayout.newTab());
        view.tabLayout.addTab(view.tabLayout.newTab());
        view.tabLayout.selectTab(view.tabLayout.getTabAt(1));
        assertEquals("https://faq.service.example/policy/update?Pin12=D007", shadowOf(view.webView).getLastLoadedUrl());

        view.toolbar.backButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isAdded());
    }
}
