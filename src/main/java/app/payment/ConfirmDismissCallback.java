package app.payment;

import android.app.Dialog;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.signing.PaymentFragment;

/**
 * Success and failure are handled the same way: dismiss, reset the paid state and leave payment,
 * whatever the gateway returned.
 */
class ConfirmDismissCallback implements AsyncResultCallback {
    final Dialog dialog;
    final DphTaskManager manager;
    final PaymentFragment paymentFragment;

    ConfirmDismissCallback(Dialog dialog, DphTaskManager manager, PaymentFragment fragment) {
        this.dialog = dialog;
        this.manager = manager;
        this.paymentFragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        // A result that is not a String throws ClassCastException here.
        onConfirmed((String) result);
    }

    @Override
    public void onFailure(Object result, String request, String response, Exception e) {
        onError((String) result, request, response, e);
    }

    public void onError(String result, String request, String response, Exception e) {
        this.dialog.dismiss();
        this.manager.resetPaidState();
        this.paymentFragment.exitPayment();
    }

    public void onConfirmed(String result) {
        this.dialog.dismiss();
        this.manager.resetPaidState();
        this.paymentFragment.exitPayment();
    }
}
