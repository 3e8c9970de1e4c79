package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;

/**
 * Receives QrCodeTask results for DphPaymentQrList. It reaches the fragment's context through the
 * static accessor.
 */
class QrBitmapCallback implements AsyncResultCallback {
    final DphPaymentQrList fragment;

    QrBitmapCallback(DphPaymentQrList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        showQr((String) result);
    }

    @Override
    public void onFailure(Object context, String validity, String historicalTransactionId, Exception e) {
        // The first argument is treated as the message text. The validity, transaction id and
        // exception are not shown.
        showError((String) context, validity, historicalTransactionId, e);
    }

    public void showError(String context, String validity, String historicalTransactionId, Exception e) {
        MessageDialogs.showMessage(DphPaymentQrList.getContext(fragment), "錯誤訊息", context).show();
    }

    public void showQr(String result) {
        try {
            // Fixed 200x200 QR shown in a preview dialog. Unlike the fragments, an encoding
            // failure here is rethrown unchecked.
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(result, BarcodeFormat.QR_CODE, 200, 200);
            var imageViewer = new PreviewDialog(DphPaymentQrList.getContext(fragment));
            imageViewer.setImage(bitmap);
            imageViewer.show();
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
    }
}
