package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import app.net2.Result;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * The voucher card's reassign check (the booking's state is asked for, a bad reply is a failure)
 * and the reassign dialog's cancel, folded as the dialog folds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassignStatusTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void stateOfTheBookingComesBack() throws Exception {
        backend.reply("{\"status\":\"OK\",\"state\":\"query\",\"content\":\"改派媒合中\"}");
        ReassignStatusTask.Status status = new ReassignStatusTask("W123").fetch();
        assertEquals("query", status.getState());
        assertEquals("改派媒合中", status.getContent());
        assertEquals("PUT", backend.method());
        assertEquals("W123", new JSONObject(backend.body()).getString("wid"));
    }

    @Test
    public void unreadableReplyIsAFailure() {
        backend.reply("not json");
        try {
            new ReassignStatusTask("W123").fetch();
            fail("a reply that is no JSON must fail the check");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("非預期錯誤"));
        }
    }

    private static String cancel(String wid) throws InterruptedException {
        Result<CancelReassignApiResult> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new CancelReassignRepository().cancelReassign(wid, cont));
        return result.fold(ok -> "ok:" + ok.getMessage(), error -> "fail:" + error);
    }

    @Test
    public void cancelSendsTheBookingAndHandsBackTheServersMessage() throws Exception {
        backend.reply("{\"status\":\"OK\",\"message\":\"已取消改派\"}");
        assertEquals("ok:已取消改派", cancel("W9"));
        assertEquals("PUT", backend.method());
        assertEquals("W9", new JSONObject(backend.body()).getString("wid"));
    }

    @Test
    public void cancelWithoutAStatusFoldsToTheFailureText() throws Exception {
        backend.reply("{\"message\":\"x\"}");
        assertEquals("fail:發生非預期錯誤，請稍後再試", cancel("W9"));
    }
}
