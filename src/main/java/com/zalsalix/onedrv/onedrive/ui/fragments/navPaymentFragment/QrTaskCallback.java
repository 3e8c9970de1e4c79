package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import logging.Logger2;

/**
 * Callback for the pay gateway request. Both outcomes reset the fragment's paid state.
 */
class QrTaskCallback
        implements AsyncResultCallback {

    final DphPaymentChangeQrFragment fragment;

    QrTaskCallback(DphPaymentChangeQrFragment fragment) {
        this.fragment = fragment;
    }

    public void onQrSucceeded(String resultAny) {
        DphPaymentChangeQrFragment.getTaskManager(fragment).resetPaidState();
    }

    public void onQrFailed(String reason, String first, String second, Exception third) {
        Logger2.log(first);
        Logger2.log(second);
        Logger2.logException(third);
        DphPaymentChangeQrFragment.getTaskManager(fragment).resetPaidState();
    }

    @Override
    public void onSuccess(Object result) {
        onQrSucceeded((String) result);
    }

    @Override
    public void onFailure(Object result, String reason, String first, Exception third) {
        // Arguments shift by one: result becomes onQrFailed's reason, so the logged values are
        // reason and first. A non-String result throws ClassCastException.
        onQrFailed((String) result, reason, first, third);
    }
}
