package chat.store;

import static org.junit.Assert.assertEquals;

import com.zalsalix.onedrv.onedrive.chatting.item.SpotMessage;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spot chat history: a spot's unexpired messages, oldest first. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    @Test
    public void loadsOnlyThisSpotsUnexpiredMessagesInOrder() {
        ChatStore store = ChatStore.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        store.addMessage(new SpotMessage("t", "Z1", "mid.1", "A", "m2", 0, "second", now - 1000, now + 60000));
        store.addMessage(new SpotMessage("t", "Z1", "mid.1", "A", "m1", 0, "first", now - 2000, now + 60000));
        store.addMessage(new SpotMessage("t", "Z1", "mid.1", "A", "m0", 0, "gone", now - 3000, now - 1));
        store.addMessage(new SpotMessage("t", "Z2", "mid.2", "B", "m3", 0, "other spot", now, now + 60000));

        ArrayList<SpotMessage> loaded = store.loadMessages("Z1");
        assertEquals(2, loaded.size());
        assertEquals("first", loaded.get(0).getContent());
        assertEquals("second", loaded.get(1).getContent());
        assertEquals("mid.1", loaded.get(1).getClientId());
    }
}
