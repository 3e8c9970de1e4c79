package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.binding.InfoPanelBinding;
import app.net2.LoginConfig;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.LoadPermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** Waiting for the review: the login is asked again; once open, "next" goes on, while waiting "update" reopens the registration. */
@RunWith(RobolectricTestRunner.class)
public class WaitVerifyActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private WaitVerifyActivity page;

    private InfoPanelBinding open(String login) {
        GlobalState.orderNo = "0912345678";
        backend.reply(login);
        page = Robolectric.buildActivity(WaitVerifyActivity.class).setup().get();
        return InfoPanelBinding.bind(((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static boolean shows(TextView view, String text) {
        return text.equals(view.getText().toString());
    }

    @Test
    public void anOpenedAccountGoesOnToThePermissions() {
        InfoPanelBinding view = open("{\"status\":\"OK\"}");
        assertTrue(MainLoop.until(() -> shows(view.textOne, "下一步")));
        assertEquals(1, GlobalState.verifyStatus);

        view.textOne.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LoadPermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whileWaitingUpdateReopensTheRegistration() {
        InfoPanelBinding view = open("{\"status\":\"OK\",\"state\":\"waitVerify\"}");
        assertTrue(MainLoop.until(() -> backend.hits() >= 1 && shows(view.textTwo, "更新資料")));
        assertEquals("離開APP", view.textOne.getText().toString());

        view.textTwo.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginConfig.LoginState.WAIT_VERIFY.ordinal(), next.getIntExtra("LOGIN_STATE", -1));
    }
}
