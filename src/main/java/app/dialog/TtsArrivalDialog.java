/*
 * Shows an arrival notice for one order: the car and caller text, a blinking red border, and two
 * buttons that either launch navigation to the address or skip it. showAndSpeak schedules two
 * delayed actions timed from the stored receive timestamp, starts the blink, shows the dialog and
 * starts text-to-speech, which keeps repeating the directions until stopped. Several preference
 * keys each hold an order id; when one matches this order, its action is reported once through
 * DphTaskManager and the key is cleared. dismissAll is the teardown both buttons use, cancelling
 * pending callbacks and releasing speech and sound.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import logging.Logger2;
import app.net2.DateFormats;
import app.net2.NavigationHelper;
import app.net2.PrefsHelper;

public class TtsArrivalDialog extends DialogHelper {
    private final String tag = TtsArrivalDialog.class.getSimpleName();
    private final Context context;
    private final Dialog dialog;
    private final DphTaskManager taskManager;
    private final String orderId;
    private final String address;
    /**
     * A random id created once per dialog and reused for every utterance of the repeated
     * directions.
     */
    private final String utteranceId;

    Handler delayHandler;
    Handler blinkHandler;
    MediaPlayer beepPlayer;
    /**
     * speaking gates the repeat in progressListener. timerScheduled is never reset, so
     * scheduleAutoActions runs at most once per instance. blinkOn is the current border phase.
     */
    boolean speaking = false;
    boolean timerScheduled = false;
    boolean blinkOn = false;

    private TextToSpeech tts;
    /**
     * Held in a field so the same listener is passed whenever startTts creates a new engine.
     */
    private final TextToSpeech.OnInitListener initListener = this::onTtsInit;

    // --- 建構子與入口 -------------------------------------------------
    public TtsArrivalDialog(Context context, DphTaskManager taskManager, String orderId, String carInfo, String callerInfo, String reportLabel) {
        this.context = context;
        this.dialog = createDialog(context);
        this.orderId = orderId;
        this.taskManager = taskManager;
        this.delayHandler = new Handler(context.getMainLooper());
        this.blinkHandler = new Handler(context.getMainLooper());
        this.beepPlayer = new MediaPlayer();
        this.address = extractAddress(carInfo);
        this.utteranceId = UUID.randomUUID().toString();

        TextView titleTv = dialog.findViewById(R.id.tvTitle);
        TextView msgTv = dialog.findViewById(R.id.tvMessage);
        LinearLayout mainLayout = dialog.findViewById(R.id.mainLayout);

        var btnSelect = (FrameLayout) dialog.findViewById(R.id.frameBtnSelect);
        btnSelect.setVisibility(View.GONE);

        // reportLabel must not be null. When it is empty the text is shown without a "[...]" prefix.
        if (reportLabel.isEmpty()) {
            msgTv.setText(String.format(java.util.Locale.TAIWAN, "%s\n\n%s", carInfo, callerInfo));
        } else {
            msgTv.setText(String.format(java.util.Locale.TAIWAN, "[%s] %s\n\n%s", reportLabel, carInfo, callerInfo));
        }
        msgTv.setGravity(Gravity.START);
        msgTv.setPadding(0, 10, 0, 0);
        setLayoutOrientation(mainLayout, LinearLayout.HORIZONTAL);

        ArrayList<TextView> buttonList = new ArrayList<>();
        // After the helper fills the list, index 0 becomes the no-navigation button and index 1
        // the navigation button, both added to the row by addViewsWithDividers.
        addTextViews(context, buttonList, 2, mainLayout.getOrientation());
        addViewsWithDividers(context, mainLayout, buttonList, mainLayout.getOrientation());

        mainLayout.setGravity(Gravity.CENTER);

        setupTextViews(titleTv, msgTv);
        setupNoNavigateButton(buttonList.get(0));
        setupNavigateButton(buttonList.get(1));

        // Not cancelable, so the dialog closes only through dismissAll.
        dialog.setCancelable(false);
    }

    // --- 公用 API -----------------------------------------------------
    public void dismissAll() {
        // Clearing both handlers drops the pending beep and disable timers and the blink loop.
        // stopTts and releaseBeep then null their objects, so a later startTts builds a new
        // engine.
        dialog.dismiss();
        delayHandler.removeCallbacksAndMessages(null);
        blinkHandler.removeCallbacksAndMessages(null);
        stopTts();
        releaseBeep();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Rebuilds the border drawable on each call: a rounded rectangle with a 30px radius and a 10px
     * stroke in borderColor around a bgColor fill.
     */
    protected void setBorderColors(Dialog dialog, String bgColor, String borderColor) {
        LinearLayout layout = dialog.findViewById(R.id.layoutBorder);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(bgColor));
        shape.setStroke(10, Color.parseColor(borderColor));
        shape.setCornerRadius(30);
        layout.setBackground(shape);
    }

    public void showAndSpeak() {
        scheduleAutoActions();
        startBlink();
        // auto_wait is reported only when the stored id is this order's, and clearing the key
        // right afterwards keeps it from being reported again.
        if (PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "auto_wait_answer_wid", "").equals(orderId)) {
            reportAction("auto_wait");
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_wait_answer_wid", "");
        }
        dialog.show();
        startTts();
    }

    public String getOrderId() {
        return orderId;
    }

    // --- TTS 初始化 ---------------------------------------------------
    private void onTtsInit(int status) {
        // Speaking starts only after the engine reports success. On failure, the status is logged
        // together with a newly created exception that is logged but not thrown.
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.TRADITIONAL_CHINESE);
            speakDirections();
        } else {
            Logger2.log("Text To Speech Init Failed.");
            Logger2.log("OnInitListener return code: " + status);
            Logger2.logException(new NullPointerException());
        }
    }

    // --- 內部方法 -----------------------------------------------------

    private void onNavigateClick(View v) {
        // Clears auto_answer_wid whether or not navigation starts. An ActivityNotFoundException
        // from the launch shows MapsErrorDialog instead, and the dialog is still torn down.
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_answer_wid", "");
        try {
            NavigationHelper.navigateToAddress(context, address);
        } catch (ActivityNotFoundException e) {
            MapsErrorDialog.create(context).show();
        }
        if (PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "auto_go_answer_wid", "").equals(orderId)) {
            reportAction("auto_go");
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_go_answer_wid", "");
        }
        dismissAll();
    }

    private void onNoNavigateClick(View v) {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_answer_wid", "");
        // Reports auto_go as the navigate button does, under the same once-only rule.
        if (PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "auto_go_answer_wid", "").equals(orderId)) {
            reportAction("auto_go");
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_go_answer_wid", "");
        }
        dismissAll();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call the completion
     * listener.
     */
    private boolean onBeepError(MediaPlayer mp, int what, int extra) {
        Log.e(tag, "Error: what = " + what + ",\textra = " + extra);
        return true;
    }

    /**
     * Runs from the first timer: starts the alert sound and reports auto_late once if
     * auto_late_answer_wid holds this order.
     */
    private void onLateAnswerTimeout() {
        playBeep();
        if (PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "auto_late_answer_wid", "").equals(orderId)) {
            reportAction("auto_late");
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "auto_late_answer_wid", "");
        }
    }

    /**
     * Runs from the second timer and only sets auto_function_disable to true.
     */
    private void disableAutoFunction() {
        PrefsHelper.writeBoolean(context, PrefsHelper.dphVarsPrefs, "auto_function_disable", true);
    }

    // 取出大括號內的地址，失敗時回傳原字串
    private String extractAddress(String carInfo) {
        // start is -1 when there is no "{", and indexOf then searches from 0. Example: "A{B}C"
        // gives start 1 and end 3, so "B" is returned. With no "}", end is -1, substring throws,
        // and the whole string is returned.
        if (carInfo == null) return "";
        int start = carInfo.indexOf("{");
        int end = carInfo.indexOf("}", start);
        try {
            return carInfo.substring(start + 1, end);
        } catch (Exception e) {
            return carInfo;
        }
    }

    private void speakDirections() {
        tts.setOnUtteranceProgressListener(progressListener);
        // QUEUE_FLUSH drops anything still queued. The listener is set before speaking so that
        // onDone fires for this utterance.
        String text = "請前往" + address + "，如遲到請致電客人";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }


    private void reportAction(String action) {
        if (taskManager != null) {
            String time = DateFormats.formatCompactNow();
            // The command reads AA/<orderId>/<time>/<action>, with the time from
            // DateFormats.formatCompactNow; nothing is sent when taskManager is null.
            String msg = String.format("AA/%s/%s/%s", orderId, time, action);
            taskManager.sendEncryptedCmd(msg);
        }
    }

    private void setupTextViews(TextView titleTv, TextView msgTv) {
        titleTv.setVisibility(View.GONE);
        msgTv.setVisibility(View.VISIBLE);
        msgTv.setTextColor(Color.parseColor(blackColor));
        msgTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
    }

    private void setupNavigateButton(TextView btn) {
        btn.setText("前往載客");
        btn.setTextColor(Color.parseColor(blueColor));
        btn.setOnClickListener(this::onNavigateClick);
    }

    private void setupNoNavigateButton(TextView btn) {
        btn.setText("不需導航");
        btn.setTextColor(Color.parseColor(blackColor));
        btn.setOnClickListener(this::onNoNavigateClick);
    }

    private void playBeep() {
        try {
            // Each call releases the previous player and creates a new one from the raw beep_alert
            // resource. The listeners start playback when the player is prepared and restart it on
            // completion, so once playing, the beep repeats until releaseBeep stops it. A null
            // from create or any other failure is caught and printed.
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/beep_alert");
            if (beepPlayer == null) beepPlayer = new MediaPlayer();
            beepPlayer.setOnCompletionListener(null);
            beepPlayer.setOnPreparedListener(null);
            beepPlayer.release();
            beepPlayer = MediaPlayer.create(context, uri);
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnPreparedListener(MediaPlayer::start);
            beepPlayer.setOnCompletionListener(MediaPlayer::start);
            beepPlayer.setOnErrorListener(this::onBeepError);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void startBlink() {
        blinkHandler.removeCallbacksAndMessages(null);
        // The first toggle comes after 1 s and each run reposts itself every 1 s. Each run flips
        // the border between opaque red (#FFFF0000) and fully transparent red (#00FF0000) until
        // the handler is cleared.
        blinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blinkOn = !blinkOn;
                setBorderColors(dialog, "#FFFFFF", blinkOn ? "#FFFF0000" : "#00FF0000");
                blinkHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    // 收到單後 31 秒響鈴提醒，61 秒後停用自動功能（至少延遲 1 秒）
    private void scheduleAutoActions() {
        if (timerScheduled) return;
        timerScheduled = true;
        // The reference falls back to now, which gives delays of 31 s and 61 s. Example: an order
        // received 10 s ago gives 21 s and 51 s. One received 40 s ago gives -9 s, clamped to 1 s,
        // and 21 s.
        long recvTimeRef = PrefsHelper.readLong(context, PrefsHelper.dphVarsPrefs, "bc_recv_timestamps", System.currentTimeMillis());
        long delay1 = (recvTimeRef + 31_000) - System.currentTimeMillis();
        long delay2 = (recvTimeRef + 61_000) - System.currentTimeMillis();
        if (delay1 < 1000) delay1 = 1000;
        if (delay2 < 1000) delay2 = 1000;
        delayHandler.postDelayed(this::onLateAnswerTimeout, delay1);
        delayHandler.postDelayed(this::disableAutoFunction, delay2);
    }

    private void startTts() {
        speaking = true;
        if (tts == null) {
            // A new engine speaks from onTtsInit once it is ready; an existing one speaks at once.
            tts = new TextToSpeech(context, initListener);
        } else {
            speakDirections();
        }
    }

    private void releaseBeep() {
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }
    }

    private void stopTts() {
        // speaking is cleared first so that onDone stops repeating; shutdown then frees the
        // engine.
        speaking = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // TTS 完成監聽
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String id) {
            Log.d("TTS", "onStart");
        }

        @Override
        public void onDone(String id) {
            Log.d("TTS", "onStart");
            // Re-speaks the same sentence while speaking is true, which loops the directions until
            // stopTts or onError clears the flag.
            if (speaking) {
                tts.speak("請前往" + address + "，如遲到請致電客人", TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            }
        }

        @Override
        public void onError(String id) {
            // An error ends the loop by clearing speaking before stopping the engine.
            speaking = false;
            tts.stop();
        }
    };
}
