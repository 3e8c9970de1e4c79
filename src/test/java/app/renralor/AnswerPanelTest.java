package app.renralor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The answer keys of the dispatch popups: number over caption, and a hidden key without text. */
@RunWith(RobolectricTestRunner.class)
public class AnswerPanelTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AnswerPanel panel(String text, int state) {
        return new AnswerPanel(activity, new LinearLayout(activity), text, state);
    }

    @Test
    public void minutesAnswerShowsTheNumberOverItsCaption() {
        AnswerPanel p = panel("12分鐘", 1);
        assertEquals("12", p.titleView.getText().toString());
        assertEquals("分鐘", p.subtitleView.getText().toString());
        // A countdown caption always takes the short key background.
        assertEquals(com.zalsalix.onedrv.onedrive.R.drawable.answer_bg_short_1,
                Shadows.shadowOf(p.container.getBackground()).getCreatedFromResId());
    }

    @Test
    public void plainAnswerHidesTheCaptionAndTakesTheLongBackground() {
        AnswerPanel p = panel("接受預約", 0);
        assertEquals("接受預約", p.titleView.getText().toString());
        assertEquals(View.GONE, p.subtitleView.getVisibility());
        assertEquals(com.zalsalix.onedrv.onedrive.R.drawable.answer_bg_long_0,
                Shadows.shadowOf(p.container.getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyAnswerKeepsItsPlaceButIsNotShown() {
        assertEquals(View.INVISIBLE, panel("", 0).container.getVisibility());
    }
}
