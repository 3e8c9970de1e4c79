package bankaccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.binding.FragmentBankAccountBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.ScreenHost;

/** The bank account page asks the server for the account's state each time it shows and binds it. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountScreenTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private FragmentBankAccountBinding open(String reply) throws InterruptedException {
        backend.reply(reply);
        BankAccountFragment page = new BankAccountFragment();
        new ScreenHost(page, null);
        FragmentBankAccountBinding views = FragmentBankAccountBinding.bind(page.requireView());
        long deadline = System.currentTimeMillis() + 5000;
        while (backend.hits() == 0 || views.accountText.getText().length() == 0) {
            if (System.currentTimeMillis() > deadline) break;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return views;
    }

    private static String state(String flag) throws Exception {
        return new JSONObject().put("state", "ok").put("state_msg", "審核通過").put("bank_code", "004")
                .put("bank_branch", "0041").put("bank_account", "123").put("account_name", "王大明")
                .put("upd_flag", flag).put("alert_flag", "N").toString();
    }

    @Test
    public void theAccountsStateIsShownWithTheStoredHint() throws Exception {
        GlobalState.driverMid = "M7";
        PrefsHelper.writeString(org.robolectric.RuntimeEnvironment.getApplication(), PrefsHelper.dphVarsPrefs,
                "bankAccountHint", "每月5日撥款");

        FragmentBankAccountBinding views = open(state("U"));

        assertEquals("審核通過", views.accountText.getText().toString());
        assertEquals("每月5日撥款", views.hintText.getText().toString());
        assertEquals(View.VISIBLE, views.hintText.getVisibility());
        assertEquals(View.VISIBLE, views.editIcon.getVisibility());
        assertEquals("/oneWeb/cgi/get.do/bankAccountStateGet", backend.path());
        assertEquals("M7", new JSONObject(backend.body()).getString("mid"));
    }

    @Test
    public void aLockedAccountHidesTheEditIconAndAnErrStateStillShowsUnset() throws Exception {
        assertEquals(View.GONE, open(state("N")).editIcon.getVisibility());

        assertEquals("未設定", open("{\"state\":\"ERR\"}").accountText.getText().toString());
    }
}
