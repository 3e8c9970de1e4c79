package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The compose screen as the members' post button opens it: empty text sends nothing, text is submitted and its answer shown, back leaves. */
@RunWith(RobolectricTestRunner.class)
public class PostComposeFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void emptyTextSendsNothingAndTextIsSubmitted() throws Exception {
        PostComposeFragment screen = PostComposeFragment.newInstance(null);
        fixture.main(screen);
        View view = screen.requireView();
        view.findViewById(R.id.submit_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) view.findViewById(R.id.content_edit)).setText("今日路況");
        view.findViewById(R.id.submit_button).performClick();
        // The submit task has no room to post to yet and always fails.
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        assertEquals("錯誤提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        view.findViewById(R.id.back_view).performClick();
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
    }
}
