/*
 * Shows the auto-dispatch settings: one radio button per distance from a JSON list in preferences,
 * plus an off option and a switch for the discount filter. Picking a distance turns auto-dispatch
 * on, stores that distance and a timestamp, posts a status command on the EventBus and closes the
 * dialog. Picking off stores the off state and posts the same command. GlobalState.lastStatus
 * decides which option starts checked, and both choices update it. The help button opens a web
 * page fragment when the context is MainActivity.
 */
package app.dialog;

import app.binding.RadioSwitchBinding;
import app.state.GlobalState;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.WebPageFragment;

import java.util.Locale;

import app.analytics.CommandFactory;
import logging.Logger2;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 自動派設定對話框，用來選擇是否啟用自動接單以及距離。
 * 點擊距離選項啟用自動派，亦可關閉自動派或顯示說明。
 */
public class AutoBidSettingDialog extends ButtonDialog {
    /**
     * Millisecond wall-clock time set by markAutoBidTime; it stays 0 until that method is first
     * called.
     */
    static long lastAutoBidTime;

    /**
     * 建立自動派設定對話框。
     */
    public AutoBidSettingDialog(Context context) {
        super(context);
        setTitle("自動派設定");
        buildDistanceOptions(context);
        setCloseButtonVisible(true);
        setupHelpButton(context);
        setLogoVisible(false);
    }

    /**
     * A missing preference falls back to the list [2,3,4,5,6]. Each element becomes a button
     * labeled with one decimal, so 2 shows as "2.0公里", padded by GlobalState.scaleFactor (a scale
     * of 1.5 gives 30px left and 12px top and bottom). If parsing fails, the exception is logged
     * and the rest of the try block is skipped, including the switch setup, but the content view
     * is still added.
     */
    private void buildDistanceOptions(Context context) {
        RadioSwitchBinding contentBinding = RadioSwitchBinding.inflate(LayoutInflater.from(context), null, false);
        String rawDistances = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs,
                "autoMaxDistanceList", "[2,3,4,5,6]");
        try {
            // 決定初始選取項目
            int checkedId = 0;
            // Status 0 means auto-dispatch is off, so the off button starts checked; with a status
            // other than 0 or 1, nothing is checked.
            if (GlobalState.lastStatus == 0) {
                checkedId = contentBinding.radioButton.getId();
            }
            JSONArray array = new JSONArray(rawDistances);
            for (int i = 0; i < array.length(); i++) {
                RadioButton rb = new RadioButton(context);
                rb.setId(View.generateViewId());
                float distance = (float) array.getDouble(i);
                rb.setText(String.format(Locale.TRADITIONAL_CHINESE, "%.1f公里", distance));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                float scale = GlobalState.scaleFactor;
                rb.setPadding((int) (20 * scale), (int) (8 * scale), 0, (int) (8 * scale));
                // The fallback is the button's own distance, so when no distance has been stored
                // every button matches. Because check runs on each pass, the last button ends up
                // checked, which is 6.0 with the default list.
                float readDistance = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs,
                        "autoMaxDistance", distance);
                if (readDistance == distance
                        && GlobalState.lastStatus == 1) {
                    checkedId = rb.getId();
                }
                rb.setOnClickListener(v -> onDistanceSelected(context, distance, v));
                contentBinding.radioGroup.addView(rb);
                if (checkedId != 0) {
                    contentBinding.radioGroup.check(checkedId);
                }
            }

            contentBinding.radioButton.setOnClickListener(v -> onAutoBidOff(context, v));

            // The switch is the inverse of enableFilterDiscount: a stored true shows it off, and
            // turning it on writes false.
            contentBinding.switchView.setChecked(!PrefsHelper.readBoolean(context, PrefsHelper.dphVarsPrefs,
                    "enableFilterDiscount", false));
            contentBinding.switchView.setOnCheckedChangeListener((btn, isChecked) ->
                    PrefsHelper.writeBoolean(context, PrefsHelper.dphVarsPrefs,
                            "enableFilterDiscount", !isChecked));
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        addContent(contentBinding.getRoot());
    }

    public static long getLastAutoBidTime() {
        return lastAutoBidTime;
    }

    /**
     * Also stores the current time under bc_recv_timestamps, the key TtsArrivalDialog reads as the
     * reference for its 31 s and 61 s timers.
     */
    private void onDistanceSelected(Context context, float distance, View v) {
        GlobalState.lastStatus = 1;
        PrefsHelper.writeInt(context, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", 1);
        PrefsHelper.writeFloat(context, PrefsHelper.dphVarsPrefs, "autoMaxDistance", distance);
        PrefsHelper.writeLong(context, PrefsHelper.dphVarsPrefs, "bc_recv_timestamps", System.currentTimeMillis());
        EventBus.getDefault().post(CommandFactory.buildSts());
        getDialog().dismiss();
    }

    private void onAutoBidOff(Context context, View v) {
        GlobalState.lastStatus = 0;
        PrefsHelper.writeInt(context, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", 0);
        EventBus.getDefault().post(CommandFactory.buildSts());
        getDialog().dismiss();
    }

    /**
     * The fragment is shown only when the context is MainActivity; the dialog is dismissed in
     * every case.
     */
    private void onHelpClick(Context context, View v) {
        if (context instanceof MainActivity) {
            Fragment fragment = new WebPageFragment();
            Bundle args = new Bundle();
            args.putString("title", "幫助");
            args.putString("url", "https://app.example/driver/help");
            args.putString("method", "API");
            args.putString("postData", MainActivity.buildHelpJson(context, "autoBidSetting").toString());
            args.putBoolean("zoomControl", true);
            fragment.setArguments(args);
            ((MainActivity) context).showFragment(fragment);
        }
        getDialog().dismiss();
    }

    private void setupHelpButton(Context context) {
        TextView helpBtn = getActionButton();
        helpBtn.setText("幫助");
        helpBtn.setTextColor(ResourceUtils.getColor(context, R.color.orange));
        helpBtn.setVisibility(View.VISIBLE);
        helpBtn.setOnClickListener(v -> onHelpClick(context, v));
    }

    /**
     * 記錄目前的毫秒時間。
     */
    public static void markAutoBidTime() {
        lastAutoBidTime = System.currentTimeMillis();
    }
}
