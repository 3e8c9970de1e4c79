package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessage;
import app.bulletin.BulletinMessageDetail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bulletins from the server's msg_list are stored, listed, opened, answered, read and expired. */
@RunWith(RobolectricTestRunner.class)
public class BulletinMessageDaoTest {
    private BulletinMessageDao dao;

    @Before
    public void setUp() throws Exception {
        Field instance = BulletinMessageDao.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dao = BulletinMessageDao.getInstance(RuntimeEnvironment.getApplication());
    }

    private static BulletinMessage message(String sn, String deleteTime) throws Exception {
        return new BulletinMessage(new JSONObject()
                .put("sn", sn).put("msg", "text " + sn).put("msg_type", 1).put("msg_type_name", "Notice")
                .put("cdt", "2026-12-01 10:00").put("delete_time", deleteTime)
                .put("send_msg_to_drv_sn", "d" + sn).put("response_type", 2).put("response_data", "[\"yes\",\"no\"]"));
    }

    @Test
    public void savedBulletinsListNewestFirstAndKeepAnswerAndReadStateOnResave() throws Exception {
        dao.saveBulletins(new ArrayList<>(Arrays.asList(message("9", "2099-01-01"), message("10", "2099-01-01"))));

        ArrayList list = dao.getAllBulletins();
        assertEquals(2, list.size());
        BulletinItem first = (BulletinItem) list.get(0);
        assertEquals("10", first.getSn());
        assertEquals("d10", first.getMid());
        assertEquals("text 10", first.getContent());
        assertFalse(first.isRead());
        assertEquals(2, dao.getUnreadCount());

        dao.saveAnswer("10", "yes");
        dao.markAsRead("10");
        dao.saveBulletin(message("10", "2099-01-01"));

        BulletinMessageDetail detail = dao.getBulletin("10");
        assertEquals("d10", detail.getItem().getMid());
        assertTrue(detail.isAnswered());
        assertEquals("yes", detail.getAnswer());
        assertTrue(dao.isRead("10"));
        assertEquals(1, dao.getUnreadCount());
        assertEquals(2, dao.getAllBulletins().size());
    }

    @Test
    public void expiredAndListedDeletionsGoWhileUnknownSnOpensNothing() throws Exception {
        dao.saveBulletins(new ArrayList<>(Arrays.asList(
                message("1", "2000-01-01 00:00:00"), message("2", "2099-01-01"), message("3", "2099-01-01"))));

        dao.deleteExpired();
        dao.deleteBySnList(new ArrayList<>(Arrays.asList("3")));

        ArrayList list = dao.getAllBulletins();
        assertEquals(1, list.size());
        assertEquals("2", ((BulletinItem) list.get(0)).getSn());
        assertNull(dao.getBulletin("1"));
    }
}
