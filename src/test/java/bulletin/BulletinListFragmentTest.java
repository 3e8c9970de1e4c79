package bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLoop.until;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The bulletin list screen: a failed fetch is reported, the stored list still shown and the requested bulletin opened. */
@RunWith(RobolectricTestRunner.class)
public class BulletinListFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void aFailedFetchIsReportedAndTheRequestedStoredBulletinOpens() throws Exception {
        BulletinMessageDao dao = BulletinMessageDao.getInstance(fixture.manager());
        dao.saveBulletin(new BulletinMessage(new JSONObject().put("sn", "B1").put("msg", "停班")
                .put("delete_time", "2099-01-01 00:00:00").put("response_type", 2).put("response_data", "")));
        dao.markAsRead("B1");
        dao.saveAnswer("B1", "好");
        fixture.backend().on("/GetMsgApi/", exchange -> {
            exchange.sendResponseHeaders(500, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        fixture.backend().reply("{\"delete_msg_list\":[]}");
        BulletinListFragment screen = new BulletinListFragment();
        Bundle args = new Bundle();
        args.putString("id", "B1");
        screen.setArguments(args);
        MainActivity main = fixture.main(screen);

        until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment);
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof MessageDetailFragment);
        assertEquals("好", ((BulletinMessageDetail) top.getArguments().getSerializable("data")).getAnswer());
        assertEquals(1, screen.adapter.getItemCount());
        boolean reported = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.message);
            reported |= message != null && message.getText().toString().equals("訊息更新失敗");
        }
        assertTrue(reported);
    }

    @Test
    public void anUnreadBulletinAlreadyAnsweredOpensWhenRequested() throws Exception {
        BulletinMessageDao dao = BulletinMessageDao.getInstance(fixture.manager());
        dao.saveBulletin(new BulletinMessage(new JSONObject().put("sn", "B1").put("msg", "停班")
                .put("delete_time", "2099-01-01 00:00:00").put("response_type", 2).put("response_data", "")));
        dao.saveAnswer("B1", "好");
        fixture.backend().reply("{\"msg_list\":[],\"delete_msg_list\":[]}");
        BulletinListFragment screen = new BulletinListFragment();
        Bundle args = new Bundle();
        args.putString("id", "B1");
        screen.setArguments(args);
        MainActivity main = fixture.main(screen);

        assertTrue(until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment));
    }

    @Test
    public void deletingTheSelectionSendsItAndLeavesTheButtonsOffAndReadable() throws Exception {
        BulletinMessageDao.getInstance(fixture.manager()).saveBulletin(new BulletinMessage(new JSONObject().put("sn", "B1")
                .put("msg", "停班").put("delete_time", "2099-01-01 00:00:00").put("response_type", 2).put("response_data", "")));
        java.util.concurrent.atomic.AtomicReference<String> deleted = fixture.backend().answer("/DeleteMsgApi/", "{}");
        fixture.backend().reply("{\"msg_list\":[],\"delete_msg_list\":[]}");
        BulletinListFragment screen = new BulletinListFragment();
        fixture.main(screen);
        until(() -> screen.adapter.getItemCount() == 1);
        MainScreen.tap(screen.getView(), "全部選取");
        MainScreen.tap(screen.getView(), "刪除");

        assertTrue(until(() -> screen.adapter.getItemCount() == 0));
        assertTrue(deleted.get().contains("B1"));
        Button delete = screen.getView().findViewById(R.id.button_1);
        assertFalse(delete.isEnabled());
        assertEquals("全部選取", ((Button) screen.getView().findViewById(R.id.button_2)).getText().toString());
        assertEquals(0xFF007AFF, delete.getBackgroundTintList().getColorForState(new int[0], 0));
    }
}
