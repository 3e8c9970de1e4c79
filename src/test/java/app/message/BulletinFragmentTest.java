package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLoop.until;

import android.os.Bundle;
import android.os.Looper;

import app.binding.ConstraintRecyclerGuideBinding;
import app.bulletin.BulletinMessage;
import app.log.BulletinMessageDao;

import bulletin.MessageDetailFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/**
 * The bulletin list: fetched notices stored, the server's deletions and expired ones left out,
 * select-all toggling; nothing to show, a prompt that goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private void answer(String path, String json) {
        fixture.backend().on(path, exchange -> {
            byte[] out = json.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private static String notice(String sn, String deleteTime) {
        return "{\"sn\":\"" + sn + "\",\"msg\":\"m" + sn + "\",\"cdt\":\"2026-12-16 08:00\",\"msg_type\":1,"
                + "\"msg_type_name\":\"公告\",\"delete_time\":\"" + deleteTime + "\",\"response_type\":0}";
    }

    @Test
    public void showsTheFetchedNoticesButDeletedAndExpiredOnesAndSelectAllToggles() throws Exception {
        BulletinMessageDao.getInstance(fixture.manager()).saveBulletin(new BulletinMessage(new JSONObject(notice("B2", "2099-01-01 00:00:00"))));
        answer("/GetMsgApi/", "{\"msg_list\":[" + notice("B1", "2099-01-01 00:00:00") + "," + notice("B3", "2000-01-01 00:00:00") + "]}");
        answer("/GetNeedDeleteMsgApi/", "{\"delete_msg_list\":[\"B2\"]}");
        BulletinFragment screen = new BulletinFragment();
        fixture.main(screen);
        ConstraintRecyclerGuideBinding views = ConstraintRecyclerGuideBinding.bind(screen.requireView());

        until(() -> views.recyclerList.getAdapter().getItemCount() > 0);
        assertEquals(1, views.recyclerList.getAdapter().getItemCount());
        assertEquals(1, BulletinMessageDao.getInstance(fixture.manager()).getAllBulletins().size());
        assertFalse(views.firstButton.isEnabled());
        assertEquals("全部選取", views.secondButton.getText().toString());

        views.secondButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(views.firstButton.isEnabled());
        assertEquals("取消全選", views.secondButton.getText().toString());
        views.secondButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(views.firstButton.isEnabled());
    }

    @Test
    public void theRequestedUnreadButAnsweredBulletinOpens() throws Exception {
        BulletinMessageDao dao = BulletinMessageDao.getInstance(fixture.manager());
        dao.saveBulletin(new BulletinMessage(new JSONObject(notice("B1", "2099-01-01 00:00:00"))));
        dao.saveAnswer("B1", "好");
        answer("/GetMsgApi/", "{\"msg_list\":[]}");
        answer("/GetNeedDeleteMsgApi/", "{\"delete_msg_list\":[]}");
        BulletinFragment screen = new BulletinFragment();
        Bundle args = new Bundle();
        args.putString("id", "B1");
        screen.setArguments(args);
        MainActivity main = fixture.main(screen);

        until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageDetailFragment);
    }
}
