package app.payment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PayGatewayTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.DialogHelper;
import app.signing.PaymentFragment;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Builds a notice with a single confirm button that ends the payment flow.
 */
public abstract class PaymentNoticeDialogs extends DialogHelper {
    public static Dialog showNoticeDialog(Context context, PaymentFragment paymentFragment, DphTaskManager dphTaskManager) {
        Dialog dialog = createDialog(context);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        LinearLayout buttonLayout = dialog.findViewById(R.id.buttons);
        LinearLayout buttonContainer = dialog.findViewById(R.id.layoutButtons);
        // 0 is LinearLayout.HORIZONTAL.
        DialogHelper.setLayoutOrientation(buttonLayout, 0);
        ArrayList textViews = new ArrayList();
        // Creates one text view. Index 0 below is that view, used as the confirm button.
        addTextViews(context, textViews, 1, buttonLayout.getOrientation());
        DialogHelper.addViewsWithDividers(context, buttonLayout, textViews, buttonLayout.getOrientation());
        buttonLayout.setGravity(Gravity.CENTER);
        setNoticeText(tvTitle, tvMessage);
        setConfirmButton(dialog, paymentFragment, (TextView) textViews.get(0), dphTaskManager);
        return dialog;
    }

    private static void setNoticeText(TextView textView, TextView messageView) {
        textView.setText("注意");
        textView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        // Sizes follow the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);

        messageView.setText("如需再使用電子支付，請選QR收款鍵");
        messageView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    }

    private static void setConfirmButton(Dialog dialog, PaymentFragment paymentFragment, TextView textView, DphTaskManager dphTaskManager) {
        textView.setText("知道了");
        textView.setTextColor(Color.parseColor(DialogHelper.blueColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        // The dialog is dismissed only from the task's callback, on success or failure. Each tap
        // before that starts another task.
        textView.setOnClickListener(v -> new PayGatewayTask(new ConfirmDismissCallback(dialog, dphTaskManager, paymentFragment)).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]));
    }
}
