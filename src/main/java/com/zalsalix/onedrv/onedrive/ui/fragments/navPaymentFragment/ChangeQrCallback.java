/*
 * Receives the result of an asynchronous task for the QR-change fragment. Success and failure both
 * reset the paid state through the fragment's task manager. Failure first logs the title, message
 * and exception.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import logging.Logger2;

class ChangeQrCallback implements AsyncResultCallback
{

    final DphPaymentChangeQrFragment changeQrFragment;

    ChangeQrCallback(DphPaymentChangeQrFragment fragment)
    {
        this.changeQrFragment = fragment;
    }

    @Override
    public void onSuccess(Object rst)
    {
        // A result that is not a String throws ClassCastException here, before any reset.
        String serie = (String) rst;

        this.handleSuccess(serie);
    }

    @Override
    public void onFailure(Object err, String title, String message, Exception ex)
    {
        String serie = (String) err;
        this.logError(serie, title, message, ex);
    }


    public void handleSuccess(String serie)
    {
        DphPaymentChangeQrFragment.getTaskManager(changeQrFragment).resetPaidState();
    }

    public void logError(String serie, String title, String message, Exception ex)
    {

        Logger2.log(title);
        Logger2.log(message);
        Logger2.logException(ex);


        // Resetting after logging leaves failure in the same paid state as success.
        DphPaymentChangeQrFragment.getTaskManager(changeQrFragment).resetPaidState();
    }
}
