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

    public void onQrFailed(String message, String request, String response, Exception e) {
        Logger2.log(request);
        Logger2.log(response);
        Logger2.logException(e);
        DphPaymentChangeQrFragment.getTaskManager(fragment).resetPaidState();
    }

    @Override
    public void onSuccess(Object result) {
        onQrSucceeded((String) result);
    }

    @Override
    public void onFailure(Object result, String request, String response, Exception e) {
        // A non-String result throws ClassCastException.
        onQrFailed((String) result, request, response, e);
    }
}
