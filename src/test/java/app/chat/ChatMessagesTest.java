package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What the chat screens show: a text message keeps its text, a photo message carries its path as
 * the image URL; own messages are sender "0". A chat room row reads 預約 for a booking and 即時 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    @Test
    public void textAndPhotoMessagesMapToListItems() {
        ChatMessage text = new ChatMessage(0, "您好", "司機A", "mid.1", "m1", 1700000000000L);
        text.setMine(true);
        MessageItem textItem = MessageFactory.create(text);
        assertEquals("m1", textItem.getText());
        assertEquals("您好", textItem.getContent());
        assertEquals("0", textItem.getSender().getId());
        assertEquals("司機A", textItem.getName());

        ChatMessage photo = new ChatMessage(1, "https://files.example/p.jpg", "乘客", "mid.2", "m2", 1700000000000L);
        MessageItem photoItem = MessageFactory.create(photo);
        assertEquals("", photoItem.getContent());
        assertEquals("https://files.example/p.jpg", photoItem.getSenderName());
        assertEquals("1", photoItem.getSender().getId());
        assertTrue(photoItem.hasExtra());
    }

    @Test
    public void roomRowShowsBookingOrInstant() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FrameLayout parent = new FrameLayout(context);
        ChatItemAdapter adapter = new ChatItemAdapter();

        ChatFileItem booking = new ChatFileItem();
        booking.setFileName("Book");
        booking.setDescription("台北車站");
        ChatFileItem instant = new ChatFileItem();
        instant.setFileName("DrvCusSessionChat");
        adapter.submitList(List.of(booking, instant));

        ChatViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        assertEquals("預約", first.getBinding().phoneView.getText().toString());
        assertEquals("台北車站", first.getBinding().nameView.getText().toString());
        // a row takes its own height, so the list shows the rooms one under another
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, first.itemView.getLayoutParams().height);

        ChatViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        assertEquals("即時", second.getBinding().phoneView.getText().toString());
    }
}
