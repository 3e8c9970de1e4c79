/*
 * Builds a fixed two-button dialog saying the maps app could not be opened. DialogHelper makes the
 * buttons in a horizontal row with dividers. Index 0 becomes the blue settings button, which opens
 * the system application settings and then dismisses. Index 1 becomes the red back button, which
 * only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public abstract class MapsErrorDialog extends DialogHelper {
    public static Dialog create(Context context) {
        Dialog dialog = DialogHelper.createDialog(context);

        TextView titleView = dialog.findViewById(R.id.title);
        TextView messageView = dialog.findViewById(R.id.message);
        LinearLayout buttonLayout = dialog.findViewById(R.id.button_layout);
        // Set before the buttons are made, because both helper calls read the orientation back
        // from the layout.
        DialogHelper.setLayoutOrientation(buttonLayout, LinearLayout.HORIZONTAL);

        ArrayList<TextView> buttons = new ArrayList<TextView>();
        DialogHelper.addTextViews(context, buttons, 2, buttonLayout.getOrientation());
        DialogHelper.addViewsWithDividers(context, buttonLayout, buttons, buttonLayout.getOrientation());

        buttonLayout.setGravity(Gravity.CENTER);
        setTitleAndMessage(titleView, "無法開啟Google 地圖", messageView, "請至設定查看\"Google 地圖\"是否已被停用");

        // Index 0 is the first button placed in the row, so the settings button comes first.
        setupSettingsButton(dialog, buttons.get(0), context);
        setupBackButton(dialog, buttons.get(1));

        return dialog;
    }

    private static void setupBackButton(Dialog dialog, TextView v) {
        v.setText("返回");
        v.setTextColor(Color.parseColor(DialogHelper.redColor));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private static void setTitleAndMessage(TextView titleView, String title, TextView messageView, String message) {
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        messageView.setText(message);
        messageView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    private static void setupSettingsButton(Dialog dialog, TextView v, Context context) {
        v.setText("前往設定");
        v.setTextColor(Color.parseColor(DialogHelper.blueColor));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system list of applications; the dialog is dismissed only after the
                // activity is started.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
    }
}
