package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.binding.ActionPanelBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testsupport.LocalBackend;
import testsupport.ScreenHost;

/** The card payment's result on the main screen: a failure offers retry, a success closes with 完成. */
@RunWith(RobolectricTestRunner.class)
public class PaymentResultFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private DphTaskManager manager;

    @After
    public void stop() {
        EventBus.getDefault().unregister(manager);
        GlobalState.resetState();
    }

    private PaymentResultFragment open(boolean paid) throws Exception {
        manager = ScreenHost.bindTaskManager();
        Bundle args = new Bundle();
        args.putBoolean("payResult", paid);
        args.putString("payResultMsg", paid ? "已扣款" : "卡片過期");
        PaymentResultFragment result = new PaymentResultFragment();
        result.setArguments(args);
        ScreenHost.main(manager, result);
        return result;
    }

    @Test
    public void aFailureOffersRetryAndASuccessClosesTheScreen() throws Exception {
        ActionPanelBinding failed = ActionPanelBinding.bind(open(false).requireView());
        assertEquals("交易失敗", failed.labelThree.getText().toString());
        assertEquals("卡片過期\n\n改用現金或掃QR碼支付，請按改用現金或掃碼支付", failed.labelTwo.getText().toString());
        assertEquals(View.VISIBLE, failed.rightButton.getVisibility());
        EventBus.getDefault().unregister(manager);

        PaymentResultFragment paid = open(true);
        ActionPanelBinding views = ActionPanelBinding.bind(paid.requireView());
        assertEquals("已扣款", views.labelTwo.getText().toString());
        assertEquals(View.GONE, views.rightButton.getVisibility());

        // The off-car voice is played as the screen closes (res/raw holds no such sound yet).
        android.net.Uri voice = android.net.Uri.parse("android.resource://" + manager.getPackageName() + "/raw/offcar_voice");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager, voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        views.leftButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paid.isAdded());
    }
}
