package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Tells the driver which permissions the app still lacks and opens the app's settings page to
 * grant them. Not cancelable: the loading screens can't go on without them.
 */
public class PermissionDeniedDialog {
    private final Activity activity;
    private final boolean locationGranted;
    private final boolean audioGranted;

    public PermissionDeniedDialog(Activity activity, boolean locationGranted, boolean audioGranted) {
        this.activity = activity;
        this.locationGranted = locationGranted;
        this.audioGranted = audioGranted;
    }

    public void show() {
        StringBuilder message = new StringBuilder("請開啟以下權限，才能繼續使用：");
        if (!audioGranted) message.append("\n．麥克風");
        // With both granted, what is missing is location in the background.
        if (!locationGranted || audioGranted) message.append("\n．位置：請選「一律允許」");
        Dialog dialog = MessageDialogs.showMessageWithButton(activity, "權限未開啟", message.toString(),
                "前往設定", this::openSettings);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
