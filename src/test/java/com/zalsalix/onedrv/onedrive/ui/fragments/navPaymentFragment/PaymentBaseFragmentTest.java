package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Payment results reach a payment screen as the BH0 and helpInfo results its host activity relays. */
@RunWith(RobolectricTestRunner.class)
public class PaymentBaseFragmentTest {

    public static class ResultScreen extends PaymentBaseFragment {
        Boolean success;
        String message;

        @Override
        protected void onPayResult(boolean success, String msg) {
            this.success = success;
            this.message = msg;
        }
    }

    private static Bundle result(String state, String msg) {
        Bundle b = new Bundle();
        b.putString("state", state);
        b.putString("msg", msg);
        return b;
    }

    @Test
    public void onlyStateOneIsAPaidResultAndTheScreenPublishesItsHelpInfo() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle[] help = new Bundle[1];
        fm.setFragmentResultListener("helpInfo", activity, (k, b) -> help[0] = b);
        ResultScreen screen = new ResultScreen();
        fm.beginTransaction().add(screen, "pay").commitNow();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(help[0]);

        fm.setFragmentResult("BH0", result("1", "paid"));
        assertTrue(screen.success);
        assertEquals("paid", screen.message);

        fm.setFragmentResult("BH0", result("0", "declined"));
        assertFalse(screen.success);
        assertEquals("declined", screen.message);
    }
}
