package app.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * The bank account form's tasks: bank, city and branch lists come back as BankItem entries, and
 * the account is submitted; a bad reply goes to onFailure.
 */
@RunWith(RobolectricTestRunner.class)
public class BankTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Object[] outcome = new Object[2];

    private final AsyncResultCallback<Object> callback = new AsyncResultCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            outcome[0] = "ok";
            outcome[1] = result;
        }

        @Override
        public void onFailure(Object result, String request, String response, Exception e) {
            outcome[0] = "fail";
            outcome[1] = result;
        }
    };

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private Object run(AsyncTask task, String path) throws Exception {
        task.execute();
        long deadline = System.currentTimeMillis() + 5000;
        while (outcome[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("/oneWeb/cgi/get.do" + path, backend.path());
        return outcome[0];
    }

    private static BankItem item(Object list, int i) {
        return (BankItem) ((List<?>) list).get(i);
    }

    @Test
    public void bankListComesBackNameFirstCodeSecond() throws Exception {
        GlobalState.driverMid = "M7";
        backend.reply("{\"status\":\"OK\",\"data\":[{\"name\":\"台灣銀行\",\"bank_code\":\"004\"}]}");

        assertEquals("ok", run(new BankListTask(callback), "/bankListGet"));

        List<?> list = (List<?>) outcome[1];
        assertEquals(1, list.size());
        assertEquals("M7", new JSONObject(backend.body()).getString("mid"));
        assertEquals("台灣銀行", item(list, 0).name);
        assertEquals("004", item(list, 0).code);
    }

    @Test
    public void cityListAsksByTheBankAndBranchListByBankAndCity() throws Exception {
        backend.reply("{\"status\":\"OK\",\"data\":[{\"city\":\"TPE\",\"name\":\"台北市\"}]}");
        assertEquals("ok", run(new BankCityListTask("004", callback), "/bankCityListGet"));
        assertEquals("004", new JSONObject(backend.body()).getString("bank_code"));
        // The city's code is what the branch list is asked with, its name what the list shows.
        assertEquals("TPE", item(outcome[1], 0).code);
        assertEquals("台北市", item(outcome[1], 0).name);

        outcome[0] = null;
        backend.reply("{\"status\":\"OK\",\"data\":[{\"name\":\"城中分行\",\"bank_branch\":\"0041\"}]}");
        assertEquals("ok", run(new BankCityBranchListTask("004", "TPE", callback), "/bankCityBranchListGet"));
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("004", sent.getString("bank_code"));
        assertEquals("TPE", sent.getString("city"));
        assertEquals("城中分行", item(outcome[1], 0).name);
        assertEquals("0041", item(outcome[1], 0).code);
    }

    @Test
    public void aStatusOtherThanOkGivesAnEmptyListAndAnEntryWithoutItsCodeFails() throws Exception {
        backend.reply("{\"status\":\"ERR\",\"data\":[{\"name\":\"x\",\"bank_code\":\"1\"}]}");
        assertEquals("ok", run(new BankListTask(callback), "/bankListGet"));
        assertTrue(((List<?>) outcome[1]).isEmpty());

        outcome[0] = null;
        backend.reply("{\"status\":\"OK\",\"data\":[{\"name\":\"x\",\"bank_code\":\"1\"},{\"name\":\"y\"}]}");
        assertEquals("fail", run(new BankListTask(callback), "/bankListGet"));
    }

    @Test
    public void accountIsSubmittedWithTheDriversDetailsAndOkIsSuccess() throws Exception {
        GlobalState.accountName = "王小明";
        backend.reply("{\"status\":\"OK\"}");

        assertEquals("ok", run(new ReassignTask("004", "0041", "123456789", "王大明", callback), "/bankAccountSet"));

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("004", sent.getString("bank_code"));
        assertEquals("0041", sent.getString("bank_branch"));
        assertEquals("123456789", sent.getString("bank_account"));
        assertEquals("王大明", sent.getString("account_name"));
        assertEquals("王小明", sent.getString("applicant"));
        assertEquals("OK", outcome[1]);
    }

    @Test
    public void accountRefusedPassesTheServersStatusAndAnUnreadableReplyIsErr() throws Exception {
        backend.reply("{\"status\":\"DUP\"}");
        assertEquals("fail", run(new ReassignTask("004", "0041", "1", "a", callback), "/bankAccountSet"));
        assertEquals("DUP", outcome[1]);

        outcome[0] = null;
        backend.reply("<html>");
        assertEquals("fail", run(new ReassignTask("004", "0041", "1", "a", callback), "/bankAccountSet"));
        assertEquals("ERR", outcome[1]);
    }
}
