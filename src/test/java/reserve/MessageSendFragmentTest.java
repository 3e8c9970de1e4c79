package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The message form as the room messages' add button opens it: the four types to pick, and sending reports the send task's answer. */
@RunWith(RobolectricTestRunner.class)
public class MessageSendFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theFormOffersTheTypesAndSendingReportsTheAnswer() throws Exception {
        MessageSendFragment screen = MessageSendFragment.newInstance(null, null);
        fixture.main(screen);
        View view = screen.requireView();
        Spinner types = view.findViewById(R.id.spinner);
        assertEquals(4, types.getCount());
        assertEquals("語音訊息", types.getItemAtPosition(2));
        assertEquals("更新", ((TextView) view.findViewById(R.id.btn_save)).getText().toString());

        types.setSelection(2);
        ((EditText) view.findViewById(R.id.edit_title)).setText("路況");
        ((EditText) view.findViewById(R.id.edit_multiline)).setText("前方施工");
        view.findViewById(R.id.btn_save).performClick();
        // Sent with no room, the send task (tasks.RegisterTask) fails.
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        assertEquals("錯誤提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }
}
