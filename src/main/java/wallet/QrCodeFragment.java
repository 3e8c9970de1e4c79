/*
 * Shows a payment URL as a QR code together with the account and amount, so another device can
 * scan it and pay. The URL and amount travel in the arguments Bundle set by newInstance and are
 * read back in onAttach. onCreateView then builds the header, labels and bitmap once and caches
 * the binding, returning the same root on later calls.
 */
package wallet;

import app.binding.ImageHeaderBinding;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.WriterException;
import com.google.zxing.BarcodeFormat;
import com.zalsalix.onedrv.onedrive.MainActivity;

import reserve.BaseJsonFragment;

import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QrCodeFragment extends BaseJsonFragment {

    private MainActivity activity;
    private ImageHeaderBinding binding;

    private String url = "";
    private int amount = 0;

    private void onCloseClicked(View v) {
        this.activity.goBack();
    }

    /**
     * This is the only place the arguments are set; onAttach reads them without a null check, so a
     * fragment created any other way fails on attach.
     */
    public static QrCodeFragment newInstance(String url, int amount) {
        QrCodeFragment fragment = new QrCodeFragment();

        final Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("amount", amount);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;

        final Bundle args = this.getArguments();
        this.url = args.getString("url");
        this.amount = args.getInt("amount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Building the view only when no binding exists keeps the QR code from being re-encoded
        // when the view is requested again.
        if (this.binding == null) {
            this.binding = ImageHeaderBinding.inflate(inflater, container, false);

            this.binding.header.titleText.setText("親友幫忙充值");
            this.binding.header.backButton.setOnClickListener((v) -> this.onCloseClicked(v));
            this.binding.header.actionButton.setVisibility(View.GONE);

            this.binding.detailView.setText("充值帳號: " + GlobalState.driverMvpn);
            this.binding.titleView.setText("儲值金額: " + this.amount);

            try {
                DisplayMetrics displayrect = new DisplayMetrics();
                getActivity().getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(displayrect);
                int qrCodeLimit;
                // The screen orientation setting: portrait (0) sizes the code from the screen
                // height, landscape from the width.
                if (PrefsHelper.readInt(getActivity(), PrefsHelper.dphVarsPrefs, "orientateScreen", 0) == 0) {
                    qrCodeLimit = displayrect.heightPixels;
                }
                else {
                    qrCodeLimit = displayrect.widthPixels;
                }
                // The QR code takes 40% of the chosen screen dimension.
                int size = (int)(qrCodeLimit * 0.4);
                // With a portrait screen 2000 pixels high, size is 800, so the bitmap is 800 by
                // 800 pixels; the URL text is encoded as is.
                Bitmap bitmap = new BarcodeEncoder().encodeBitmap(
                    this.url,
                    com.google.zxing.BarcodeFormat.QR_CODE,
                    size,
                    size);
                this.binding.iconView.setImageBitmap(bitmap);
            }
            catch (WriterException e) {
                throw new RuntimeException(e);
            }
        }
        return this.binding.getRoot();
    }
}
