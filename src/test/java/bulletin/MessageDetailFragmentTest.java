package bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.binding.DetailHeaderBinding;
import app.bulletin.BulletinMessage;
import app.bulletin.BulletinMessageDetail;
import app.log.BulletinMessageDao;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** A bulletin's detail: its text and type, the choices it asks for with a reply button, the reply sent; no bulletin, an error and back. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private BulletinMessageDetail detail;
    private MessageDetailFragment screen;

    private MainActivity open() throws Exception {
        BulletinMessageDao dao = BulletinMessageDao.getInstance(fixture.manager());
        dao.saveBulletin(new BulletinMessage(new JSONObject().put("sn", "B1").put("msg", "明天停班")
                .put("cdt", "2026-12-16 08:00").put("msg_type", 1).put("msg_type_name", "公告")
                .put("delete_time", "2099-01-01 00:00:00").put("response_type", 1).put("response_data", "[\"收到\",\"有疑問\"]")));
        detail = dao.getBulletin("B1");
        screen = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", detail);
        screen.setArguments(args);
        return fixture.main(screen);
    }

    @Test
    public void showsTheBulletinWithItsChoicesAndAReplyButton() throws Exception {
        MainActivity main = open();

        DetailHeaderBinding views = DetailHeaderBinding.bind(screen.requireView());
        assertEquals("2026-12-16 08:00", views.header.titleText.getText().toString());
        assertEquals("明天停班", views.header.contentText.getText().toString());
        assertEquals("公告", views.header.tagText.getText().toString());
        RadioGroup choices = (RadioGroup) views.body.getChildAt(0);
        assertEquals(2, choices.getChildCount());
        ((RadioButton) choices.getChildAt(1)).performClick();
        assertEquals("有疑問", detail.getReplyForm().get("ans"));
        assertEquals("回覆", ((Button) views.body.getChildAt(1)).getText().toString());
        // the card's text and the reply button lie on the screen
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(views.header.contentText.getGlobalVisibleRect(shown) && shown.width() > 0);
        assertTrue(views.body.getChildAt(1).getGlobalVisibleRect(shown));

        views.footer.backButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment);
    }

    @Test
    public void theChosenReplyIsSentAndKept() throws Exception {
        open();
        DetailHeaderBinding views = DetailHeaderBinding.bind(screen.requireView());
        ((RadioButton) ((RadioGroup) views.body.getChildAt(0)).getChildAt(0)).performClick();
        views.body.getChildAt(1).performClick();

        assertTrue(MainLoop.until(() -> BulletinMessageDao.getInstance(fixture.manager()).getBulletin("B1").isAnswered()));
        assertEquals("/ReturnMsgAnswerApi/ReturnMsgAnswer.ashx", fixture.backend().path());
        assertTrue(fixture.backend().body().contains("ans=%E6%94%B6%E5%88%B0"));
    }

    @Test
    public void withoutABulletinAnErrorIsShownAndTheScreenCloses() throws Exception {
        MessageDetailFragment screen = new MessageDetailFragment();
        screen.setArguments(new Bundle());
        MainActivity main = fixture.main(screen);

        assertEquals("訊息讀取失敗", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment);
    }
}
