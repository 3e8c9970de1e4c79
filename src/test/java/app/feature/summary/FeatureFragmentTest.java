package app.feature.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.binding.IncludedPanelBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The driver's features: loaded on opening and listed as "item：value" rows under the title memo. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private static String row(IncludedPanelBinding view, int i) {
        return ((TextView) view.sectionLayout.getChildAt(i)).getText().toString();
    }

    @Test
    public void listsTheLoadedFeaturesAndItsButtonGoesBack() throws Exception {
        MainActivity main = screens.open();
        backend.reply("{\"title_memo\":\"可複選\",\"skill_list\":[{\"cattype\":\"lang\",\"desc\":\"語言\","
                + "\"options\":[{\"item\":\"英語\",\"val\":\"en\"},{\"item\":\"日語\",\"val\":\"ja\"}]}]}");
        FeatureFragment screen = MainScreen.show(main, new FeatureFragment());
        IncludedPanelBinding view = IncludedPanelBinding.bind(screen.getView());
        assertEquals("司機特徵", view.footer.titleText.getText().toString());

        assertTrue(MainLoop.until(() -> view.sectionLayout.getChildCount() == 3));
        assertEquals("可複選", row(view, 0));
        assertEquals("日語：ja", row(view, 2));

        view.footer.actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isAdded());
    }

}
