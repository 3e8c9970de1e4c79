/*
 * Handles the result of a QrCodeTask started from DphPaymentQrList. A successful result is encoded
 * as a 200x200 QR bitmap and shown in a PreviewDialog, and a failure shows its message in a
 * dialog. Both paths get the fragment's context through the static accessor on DphPaymentQrList.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;

class QrBitmapCallback implements AsyncResultCallback {
    final DphPaymentQrList fragment;

    QrBitmapCallback(DphPaymentQrList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a String holding the text to encode; any other type fails the cast.
        showQr((String) result);
    }

    @Override
    public void onFailure(Object message, String url, String response, Exception e) {
        // The first argument is treated as the message text. The URL, response and exception are
        // not shown.
        showError((String) message, url, response, e);
    }

    public void showError(String message, String url, String response, Exception e) {
        MessageDialogs.showMessage(DphPaymentQrList.getContext(fragment), "錯誤訊息", message).show();
    }

    public void showQr(String result) {
        try {
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(result, BarcodeFormat.QR_CODE, 200, 200);
            var imageViewer = new PreviewDialog(DphPaymentQrList.getContext(fragment));
            imageViewer.setImage(bitmap);
            imageViewer.show();
        } catch (WriterException e) {
            // Unlike the other QR screens, which print encoding errors, this one rethrows an
            // encoding failure as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
