/*
 * Walks the user through runtime permissions before opening LoadServiceActivity with the extras
 * this activity was launched with. On the first onResume it reads the current grants.
 * continuePermissionFlow then asks for one missing step at a time: fine location and audio
 * together, background location, a notification notice and request, and finally the exact-alarm
 * settings screen. Each result comes back through onRequestPermissionsResult or onActivityResult,
 * which update the flags and call back into the flow or startServiceIfReady. onCreate separately
 * runs a text-to-speech data check and hands its result code to SpeechHelper.initTts.
 */
package com.zalsalix.onedrv.onedrive;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.app.ActivityCompat;

import app.dialog.MessageDialogs;
import app.dialog.PermissionDeniedDialog;

import java.util.ArrayList;

import loading.DialogFactory;

import app.net2.SpeechHelper;

import androidx.core.content.PermissionChecker;

public class LoadPermissionActivity extends AppCompatActivity {

    /**
     * Request codes tell results apart. requestCodeExactAlarm serves both the settings screen and
     * a branch of onRequestPermissionsResult, and 1005 is used for the text-to-speech check.
     */
    private final int requestCodeLocationAudio = 70;

    private final int requestCodeBackgroundLocation = 80;

    private final int requestCodeNotifications = 90;

    private final int requestCodeExactAlarm = 100;

    /**
     * After checkPermissions sets them, the grant flags are only ever set to true, never back to
     * false.
     */
    private boolean fineLocationGranted = false;

    private boolean backgroundLocationGranted = false;

    private boolean exactAlarmGranted = false;

    private boolean recordAudioGranted = false;

    private boolean permissionsLoaded = false;

    private boolean notificationHandled = false;

    private boolean initialCheckDone = false;

    /**
     * Extras from the launch intent, forwarded to LoadServiceActivity; null when the intent had
     * none.
     */
    private Bundle extras = null;

    private Dialog loadingDialog;

    private void handleRecordAudioResult(String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // Results are matched by index. A denial never clears a flag that was already set.
            if (permissions[i].equals("android.permission.RECORD_AUDIO") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                this.recordAudioGranted = true;
            }
        }
    }

    private void onNotificationDialogConfirmed() {
        // Marked handled before the request so the flow does not show the dialog again when the
        // result arrives.
        this.notificationHandled = true;
        requestNotificationPermission();
    }

    // Moves on to the next missing permission, or opens the service screen once all are in place.
    private void continuePermissionFlow() {
        // Expects checkPermissions to have filled the flags. Each branch starts at most one
        // request, and its result calls back here, so the steps run in order; the exact-alarm step
        // returns because its result arrives in onActivityResult.
        if (this.fineLocationGranted && this.recordAudioGranted) {
            if (!this.backgroundLocationGranted) {
                requestBackgroundLocation();
            } else if (!this.notificationHandled) {
                showNotificationDialog();
            } else {
                if (!this.exactAlarmGranted) {
                    requestExactAlarm();
                    return;
                }
                Intent intent = new Intent(this, LoadServiceActivity.class);
                Bundle bundle = this.extras;
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                startActivity(intent);
                finish();
            }
        } else {
            requestLocationAndAudio();
        }
    }

    private void startServiceIfReady() {
        // Four flags are checked, and exactAlarmGranted is not among them; the activity launches
        // and finishes only when all four are true.
        if (this.backgroundLocationGranted && this.fineLocationGranted && this.recordAudioGranted && this.notificationHandled) {
            Intent intent = new Intent(this, LoadServiceActivity.class);
            Bundle bundle = this.extras;
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
            finish();
        }
    }

    private void showNotificationDialog() {
        Dialog dialog = MessageDialogs.showMessageWithButton(this, "接收通知", "Acme司機為了即時通知您，可以開啟通知接收訊息。", "了解", () -> onNotificationDialogConfirmed());
        // The dialog cannot be cancelled, so its button, which records the step and sends the
        // request, is the only way past it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void requestLocationAndAudio() {
        ArrayList<String> permissions = new ArrayList<>();
        // Only missing permissions are requested, and the flow calls this only when at least one
        // is missing, so the array is never empty. Example: location granted and audio not gives
        // just RECORD_AUDIO.
        if (!this.recordAudioGranted) {
            permissions.add("android.permission.RECORD_AUDIO");
        }
        if (!this.fineLocationGranted) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), this.requestCodeLocationAudio);
    }

    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, this.requestCodeBackgroundLocation);
    }

    private void requestExactAlarm() {
        Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
        // The package URI points the settings screen at this app; the outcome is read in
        // onActivityResult.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, this.requestCodeExactAlarm);
    }

    private void showPermissionDeniedDialog() {
        new PermissionDeniedDialog(this, this.fineLocationGranted, this.recordAudioGranted).show();
    }

    private void checkPermissions() {
        this.fineLocationGranted = PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // Below Android 10 background location is not a separate permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.backgroundLocationGranted = PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        } else {
            this.backgroundLocationGranted = true;
        }
        this.recordAudioGranted = PermissionChecker.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        // Exact alarms (API 31) and notifications (API 33) need asking only from those versions on.
        this.exactAlarmGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getSystemService(AlarmManager.class).canScheduleExactAlarms();
        this.permissionsLoaded = true;
        this.notificationHandled = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || PermissionChecker.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    private void handleFineLocationResult(String[] permissions, int[] grantResults) {
        // An empty array, as when a request is interrupted, leaves the flag as it was.
        if (permissions.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // 0 is PackageManager.PERMISSION_GRANTED, the same test handleRecordAudioResult writes
            // out.
            if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION") && grantResults[i] == 0) {
                this.fineLocationGranted = true;
            }
        }
    }

    private void handleExactAlarmResult(String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals("android.permission.SCHEDULE_EXACT_ALARM") && grantResults[i] == 0) {
                this.exactAlarmGranted = true;
            }
        }
    }

    private void handleBackgroundLocationResult(String[] permissions, int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION") && grantResults[i] == 0) {
                this.backgroundLocationGranted = true;
            }
        }
    }

    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, this.requestCodeNotifications);
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            this.extras = intent.getExtras();
        }
        Intent ttsIntent = new Intent();
        ttsIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
        // If any activity handles the text-to-speech data check, its result comes back as 1005;
        // otherwise startServiceIfReady is tried at once.
        if (getPackageManager().queryIntentActivities(ttsIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            startActivityForResult(ttsIntent, 1005);
        } else {
            startServiceIfReady();
        }
        // The loading dialog is created here because onDestroy dismisses it without a null check.
        this.loadingDialog = DialogFactory.createLoadingDialog(this);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        this.loadingDialog.dismiss();
    }

    @Override // androidx.activity.ComponentActivity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCodeLocationAudio) {
            // Both permissions come back in one result, so both handlers scan the same arrays; if
            // either one is missing, the denied dialog is shown.
            handleFineLocationResult(permissions, grantResults);
            handleRecordAudioResult(permissions, grantResults);
            if (this.fineLocationGranted && this.recordAudioGranted) {
                continuePermissionFlow();
                return;
            }
            showPermissionDeniedDialog();
            return;
        }
        if (requestCode == this.requestCodeBackgroundLocation) {
            handleBackgroundLocationResult(permissions, grantResults);
            if (this.backgroundLocationGranted) {
                continuePermissionFlow();
                return;
            }
            showPermissionDeniedDialog();
            return;
        }
        if (requestCode == this.requestCodeNotifications) {
            // Set without looking at grantResults, so a denied notification permission does not
            // stop the flow.
            this.notificationHandled = true;
            continuePermissionFlow();
            return;
        }
        if (requestCode == this.requestCodeExactAlarm) {
            // Only a granted SCHEDULE_EXACT_ALARM entry starts the service from here.
            handleExactAlarmResult(permissions, grantResults);
            if (this.exactAlarmGranted) {
                startServiceIfReady();
            }
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // The check and the flow run once per instance; later resumes, such as returning from a
        // permission prompt or the settings screen, do not restart them.
        if (!this.initialCheckDone) {
            checkPermissions();
            continuePermissionFlow();
            this.initialCheckDone = true;
        }
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1005) {
            // The check's result code goes to SpeechHelper.initTts, then the service starts if the
            // permission flags allow.
            SpeechHelper.initTts(this, resultCode);
            startServiceIfReady();
        } else if (requestCode == this.requestCodeExactAlarm) {
            // Set to true whatever the result code, so returning from the settings screen counts
            // as granted.
            this.exactAlarmGranted = true;
            startServiceIfReady();
        }
    }
}
