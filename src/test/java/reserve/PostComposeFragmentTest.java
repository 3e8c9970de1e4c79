package reserve;

import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;
import com.google.gson.Gson;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The compose screen as the members' post button opens it: empty text sends nothing, text is posted to its room and the answer shown, back leaves; a picture from the gallery goes with the post. */
@RunWith(RobolectricTestRunner.class)
public class PostComposeFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void emptyTextSendsNothingAndTextIsSubmitted() throws Exception {
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        AtomicReference<String> asked = fixture.backend().answer("/openfire/addroompost", "{\"status\":1,\"msg\":\"投稿已送出\"}");
        PostComposeFragment screen = PostComposeFragment.newInstance(new Gson().fromJson("{\"topic\":\"post/F1\"}", Room.class));
        fixture.main(screen);
        View view = screen.requireView();
        view.findViewById(R.id.submit_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) view.findViewById(R.id.content_edit)).setText("今日路況");
        view.findViewById(R.id.submit_button).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        assertEquals("投稿成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertTrue(asked.get(), asked.get().contains("topic=post%2FF1") && asked.get().contains("apiKey=key-M0001"));

        view.findViewById(R.id.back_view).performClick();
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedListedAndSentWithThePost() throws Exception {
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        AtomicReference<String> uploaded = fixture.backend().answer("/filepic/noticeboardpicup", "{\"status\":1,\"id\":\"7\",\"url\":\"http://127.0.0.1/p7.jpg\"}");
        AtomicReference<String> asked = fixture.backend().answer("/openfire/addroompost", "{\"status\":1,\"msg\":\"投稿已送出\"}");
        PostComposeFragment screen = PostComposeFragment.newInstance(new Gson().fromJson("{\"topic\":\"post/F1\"}", Room.class));
        MainActivity main = fixture.main(screen);
        View view = screen.requireView();
        MainScreen.tap(view, "上傳圖片");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "相冊");
        File picked = new File(main.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        RecyclerView list = view.findViewById(R.id.list_view);
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1 && uploaded.get() != null));

        ((EditText) view.findViewById(R.id.content_edit)).setText("今日路況");
        view.findViewById(R.id.submit_button).performClick();
        assertTrue(MainLoop.until(() -> asked.get() != null));
        assertTrue(asked.get(), asked.get().contains("pictureId=7") && asked.get().contains("pictureUrl=http%3A%2F%2F127.0.0.1%2Fp7.jpg"));
    }
}
