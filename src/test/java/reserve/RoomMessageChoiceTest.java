package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.state.GlobalState;

import chat2.Category;
import chat2.Room;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** A ready-made message's row: 刪除該筆罐頭訊息 deletes that message, 編輯該筆罐頭訊息 opens the form on it. */
@RunWith(RobolectricTestRunner.class)
public class RoomMessageChoiceTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void deletesOrEditsTheTappedMessage() throws Exception {
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        RoomMessageFragment screen = RoomMessageFragment.newInstance(new Room("李大華"));
        MainActivity main = fixture.main(screen);
        ArrayList<Category> messages = new ArrayList<>(Arrays.asList(new Category("1", "今日出車"), new Category("2", "站務公告")));
        RoomMessageFragment.getAdapter(screen).setItems(messages);
        AtomicReference<String> deleted = fixture.backend().answer("/openfire/deleteroommsg", "{\"status\":1}");

        // the list's tap on a row, as the screen's item listener gets it
        new ItemClickListener(screen).onItemClick(null, 1);
        MainScreen.tap(ShadowDialog.getLatestDialog(), "刪除該筆罐頭訊息");
        assertTrue(MainLoop.until(() -> RoomMessageFragment.getAdapter(screen).getItemCount() == 1));
        assertTrue(deleted.get(), deleted.get().contains("title=%E7%AB%99%E5%8B%99%E5%85%AC%E5%91%8A"));
        Category kept = messages.get(0);

        new ItemClickListener(screen).onItemClick(null, 0);
        MainScreen.tap(ShadowDialog.getLatestDialog(), "編輯該筆罐頭訊息");
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, MessageSendFragment.class) != null));
        assertSame(kept, MainScreen.shown(main, MessageSendFragment.class).requireArguments().getSerializable("can_msg"));
    }

    @Test
    public void editingAMessageShowsItAndUpdatesIt() throws Exception {
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        fixture.backend().answer("/openfire/queryroommsg",
                "{\"status\":1,\"msgList\":[{\"phoneLocal\":\"2\",\"addressLocal\":\"站務公告\",\"voiceGroup\":\"A組\",\"content\":\"東三門暫停\"}]}");
        AtomicReference<String> sent = fixture.backend().answer("/openfire/addroommsg", "{\"status\":1,\"msg\":\"新增成功\"}");
        Room room = new Room("李大華");
        ReflectionHelpers.setField(room, "topic", "post/F1");
        RoomMessageFragment screen = RoomMessageFragment.newInstance(room);
        MainActivity main = fixture.main(screen);
        assertTrue(MainLoop.until(() -> RoomMessageFragment.getAdapter(screen).getItemCount() == 1));

        new ItemClickListener(screen).onItemClick(null, 0);
        MainScreen.tap(ShadowDialog.getLatestDialog(), "編輯該筆罐頭訊息");
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, MessageSendFragment.class) != null));
        View form = MainScreen.shown(main, MessageSendFragment.class).requireView();
        assertEquals("站務公告", ((EditText) form.findViewById(R.id.edit_title)).getText().toString());
        assertEquals("站務訊息", ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("A組", ((EditText) form.findViewById(R.id.edit_car)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_multiline)).append("使用");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(MainLoop.until(() -> sent.get() != null));
        assertTrue(sent.get(), sent.get().contains("type=2") && sent.get().contains("content=" + URLEncoder.encode("東三門暫停使用", "UTF-8"))
                && sent.get().contains("voiceGroup=" + URLEncoder.encode("A組", "UTF-8")));
    }
}
