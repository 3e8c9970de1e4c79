package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.ScreenHost;

/** The compose screen as the members' post button opens it: empty text sends nothing, text is submitted and its answer shown, back leaves. */
@RunWith(RobolectricTestRunner.class)
public class PostComposeFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private DphTaskManager manager;
    private MainActivity main;

    @After
    public void stop() {
        ScreenHost.close(manager, main);
    }

    @Test
    public void emptyTextSendsNothingAndTextIsSubmitted() throws Exception {
        manager = ScreenHost.bindTaskManager();
        PostComposeFragment screen = PostComposeFragment.newInstance(null);
        main = ScreenHost.main(manager, screen);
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
