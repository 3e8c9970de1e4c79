package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The waits while a payment is processed: nothing the driver does closes them, only their host. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWaitingDialogsTest {

    private static FragmentActivity show(DialogFragment dialog, Bundle args) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "wait");
        activity.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void paymentWaitShowsTheAlertAndCannotBeCancelled() {
        Bundle args = new Bundle();
        args.putString("alertMsg", "請乘客確認付款");
        DphPaymentWaitingDialog dialog = new DphPaymentWaitingDialog();
        show(dialog, args);

        TextView title = dialog.requireView().findViewById(R.id.title_text);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("請乘客確認付款", title.getText().toString());
        dialog.requireDialog().onBackPressed();
        assertTrue(dialog.requireDialog().isShowing());
    }

    @Test
    public void balanceWaitCannotBeCancelledUntilItsHostDismissesIt() {
        DphPaymentBalanceWaitingDialog dialog = new DphPaymentBalanceWaitingDialog();
        show(dialog, new Bundle());

        dialog.requireDialog().onBackPressed();
        assertTrue(dialog.requireDialog().isShowing());
        dialog.dismiss();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
