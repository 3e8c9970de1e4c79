package settingsweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.ImageWebBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A web settings tab: its back button steps the page back only while it can. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    @Test
    public void backStepsThePageBackOnlyWhenItCan() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebViewFragment page = WebViewFragment.Factory.newInstance("http://127.0.0.1:1/page", "a=1");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ImageWebBinding view = ImageWebBinding.bind(page.getView());

        view.primaryImage.performClick();
        assertEquals(0, shadowOf(view.webView).getGoBackInvocations());
        shadowOf(view.webView).setCanGoBack(true);
        view.primaryImage.performClick();
        assertEquals(1, shadowOf(view.webView).getGoBackInvocations());
    }
}
