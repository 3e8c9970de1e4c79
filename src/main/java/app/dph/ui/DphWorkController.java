/*
 * Drives a four-cell status panel from static GlobalState fields. refresh recomputes the shift
 * label, the dispatch status label and its colour, the work switch and the boarding button.
 * Tapping the work switch opens a popup of four status rows; their handlers write GlobalState
 * flags and call DphTaskManager, and dismissing the popup rebuilds the switch. The boarding button
 * toggles between two actions by order stage: each sends a METER status command, sets a pending
 * flag and timestamp, and mirrors both to preferences. Views only catch up with GlobalState
 * changes made elsewhere when refresh is called again.
 */
package app.dph.ui;

import app.binding.FourTextBinding;
import app.binding.StatusRowsBinding;

import app.menuconfig.ServiceConfig;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.TwoButtonDialog;

import java.util.Locale;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import app.notdisturb.NotDisturbTask;

import app.state.GlobalState;

/**
 * The view field inherited from PanelBase is set to the inflated binding root in the constructor.
 */
public class DphWorkController extends PanelBase {
    private final Activity activity;
    private final DphTaskManager taskManager;
    private final FourTextBinding binding;
    /**
     * Holds the popup last created by showWorkPopup; it stays null until the first tap and is
     * replaced, not reused, on each open.
     */
    private PopupWindow workPopup = null;

    /**
     * One shared listener instance that refreshBoardButton, endShift and its own idle branch all
     * reattach to text2, so the button keeps working after its label flips.
     */
    private final View.OnClickListener boardButtonListener = new View.OnClickListener() {
        private void endShiftAfterConfirm() {
            endShift();
        }

        @Override
        public void onClick(View v) {
            // refreshBoardButton already dims the button and detaches the listener in this state;
            // this guard also drops any click that still arrives.
            if (GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 0) {
                return;
            }

            // Busy and idle are tested separately, so a click in a stage that is neither does
            // nothing.
            if (GlobalState.isOrderStageBusy()) {
                // With verifyStatus 1 the shift end waits for the dialog's confirm button; any
                // other value ends it at once.
                if (GlobalState.verifyStatus == 1) {
                    Activity activity = DphWorkController.this.activity;
                    TwoButtonDialog.createTwoButtonDialog(activity, "防誤按，您確定要上車嗎?", "確認上車", () -> endShiftAfterConfirm()).show();
                } else {
                    endShift();
                }
            } else if (GlobalState.isOrderStageIdle()) {
                // Idle path sends status "9" on the METER channel. It then clears the pending flag
                // and zeroes the timestamp, writing both under the preference keys that endShift
                // sets, so the stored values mirror GlobalState.
                DphWorkController.this.taskManager.sendStatusCmd("METER", "9");
                DphWorkController.this.taskManager.playOffCarVoice();

                GlobalState.isPendingRefresh = false;
                GlobalState.lastRefreshTime = 0L;
                PrefsHelper.writeBoolean(DphWorkController.this.activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
                PrefsHelper.writeLong(DphWorkController.this.activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);

                // Switches the button to its idle look immediately rather than waiting for the
                // next refresh.
                DphWorkController.this.binding.text2.setAlpha(1.0f);
                DphWorkController.this.binding.text2.setOnClickListener(DphWorkController.this.boardButtonListener);
                DphWorkController.this.binding.text2.setText("路招下車");
                DphWorkController.this.binding.text2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_off, 0,0);
            }
        }
    };

    /**
     * The binding is inflated without a parent, so the caller has to attach view itself.
     */
    DphWorkController(Activity activity, DphTaskManager taskManager) {
        super();
        this.activity = activity;
        this.taskManager = taskManager;
        this.binding = FourTextBinding.inflate(LayoutInflater.from(activity));
        this.view = binding.getRoot();
    }

    /**
     * verifyStatus 0 and 1 map to two labels; any other value yields an empty string.
     */
    private String getShiftStatusText() {
        if (GlobalState.verifyStatus == 0) {
            return "未進班";
        } else if (GlobalState.verifyStatus == 1) {
            return "進班";
        }
        return "";
    }

    private String getDphStatusText() {
        String dphString = "";
        // Resets text3 to the default status colour on every call, so only the branch that
        // overrides it below can leave a different colour.
        binding.text3.setTextColor(ResourceUtils.getColor(activity, R.color.dph_status_text));

        if (GlobalState.dutyStatus == -6) {
            dphString = "關機中...";
        } else if (GlobalState.dutyStatus == -5) {
            dphString = "開等連...";
        } else if (GlobalState.dutyStatus == -4) {
            dphString = "開機中...";
        } else if (GlobalState.dutyStatus == -3) {
            dphString = "休息中...";
        } else if (GlobalState.dutyStatus == -2) {
            dphString = "連線中...";
        } else if (GlobalState.dutyStatus == -1) {
            dphString = "同步中...";
        } else if (GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 0 && GlobalState.lastStatus == 1) {
            dphString = "自動派中";
        } else if (GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 0) {
            dphString = "搶答中";
        } else if (GlobalState.dutyStatus == 0) {
            // For dutyStatus 0, fareType 0 splits on lastStatus, fareType 1 gives a fixed label,
            // and any other fareType returns empty.
            if (GlobalState.fareType == 0) {
                if (GlobalState.lastStatus == 0) {
                    dphString = "空車等派中...";
                } else {
                    ServiceConfig serviceConfig = GlobalState.getServiceConfig();
                    // When the auto-case function state is gone or alert-only, the label leaves
                    // out the distance.
                    if (serviceConfig.getAutoJcase().equals(ServiceConfig.FunctionState.FUNCTION_GONE) || serviceConfig.getAutoJcase().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)) {
                        dphString = "空車自動派";
                    } else {
                        // Otherwise the stored distance is shown with one decimal, defaulting to
                        // 5.0: a stored 12.34 renders as "12.3km" followed by the label.
                        float autoMaxDistance = PrefsHelper.readFloat(activity, PrefsHelper.dphVarsPrefs, "autoMaxDistance", 5.0F);
                        dphString = String.format(Locale.TRADITIONAL_CHINESE, "%.1fkm空車自動派", autoMaxDistance);
                    }
                    // This is the only branch that switches text3 to the alternate colour.
                    binding.text3.setTextColor(ResourceUtils.getColor(activity, R.color.popup_secondary_button_bg));
                }
            } else if (GlobalState.fareType == 1) {
                dphString = "等回應";
            }
        }

        Log.d("DphString", "dphString = " + GlobalState.dutyStatus);
        return dphString;
    }

    /**
     * The same four conditions, in the same order, pick the checked row in showWorkPopup, so the
     * two chains must change together. Example: routeStep 1, dutyStatus 0, fareType 1 matches
     * none, and the switch is disabled at alpha 0.2.
     */
    private void refreshWorkSwitch() {
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_WORK_SWITCH)) {
            // When the flag is off the switch is only hidden, keeping its layout space, and no
            // listener or label is set.
            binding.text4.setVisibility(View.INVISIBLE);
        } else if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 1) {
            binding.text4.setEnabled(true);
            binding.text4.setAlpha(1.0f);
            // The two routeStep 0 cases share a label and differ only in tint and click handler.
            binding.text4.setCompoundDrawableTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.work_off_push_tint)));
            binding.text4.setText("關機");
            binding.text4.setOnClickListener(v -> onPowerOffClick(v));
        } else if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 0) {
            binding.text4.setEnabled(true);
            binding.text4.setAlpha(1.0f);
            binding.text4.setCompoundDrawableTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.work_off_tint)));
            binding.text4.setText("關機");
            binding.text4.setOnClickListener(v -> onPowerOffIdleClick(v));
        } else if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == -3) {
            binding.text4.setEnabled(true);
            binding.text4.setAlpha(1.0f);
            binding.text4.setCompoundDrawableTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.work_rest_tint)));
            binding.text4.setText("休息");
            binding.text4.setOnClickListener(v -> onRestClick(v));
        } else if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == 0 && GlobalState.fareType == 0) {
            binding.text4.setEnabled(true);
            binding.text4.setAlpha(1.0f);
            binding.text4.setCompoundDrawableTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.work_online_tint)));
            binding.text4.setText("上線");
            binding.text4.setOnClickListener(v -> onGoOnlineClick(v));
        } else {
            // The disabled state keeps whatever text, tint and listener were set before;
            // setEnabled(false) stops the clicks.
            binding.text4.setEnabled(false);
            binding.text4.setAlpha(0.2f);
        }
    }

    private void refreshBoardButton() {
        if (GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 0) {
            binding.text2.setAlpha(0.35f);
            binding.text2.setOnClickListener(null);
            return;
        }

        binding.text2.setAlpha(1.0f);
        binding.text2.setOnClickListener(boardButtonListener);
        // If the stage is neither idle nor busy, the label and icon keep what they last showed.
        if (GlobalState.isOrderStageIdle()) {
            binding.text2.setText("路招下車");
            binding.text2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_off, 0,0);
        } else if (GlobalState.isOrderStageBusy()) {
            binding.text2.setText("路招上車");
            binding.text2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_on, 0,0);
        }
    }

    /**
     * Serves as the popup's dismiss callback, so the switch is rebuilt after any option handler
     * has changed state.
     */
    private void enableWorkButton() {
        refreshWorkSwitch();
    }

    /**
     * All four switch handlers open the same popup; which row is checked comes from GlobalState,
     * not from which handler ran.
     */
    private void onPowerOffClick(View v) {
        showWorkPopup(activity, taskManager, binding.text4);
    }

    private void onPowerOffIdleClick(View v) {
        showWorkPopup(activity, taskManager, binding.text4);
    }

    private void onRestClick(View v) {
        showWorkPopup(activity, taskManager, binding.text4);
    }

    private void onGoOnlineClick(View v) {
        showWorkPopup(activity, taskManager, binding.text4);
    }

    private void showWorkPopup(Context context, DphTaskManager taskManager, View anchor) {
        Log.d("WORK_POPUP", "work popup view");

        // Closing the old popup before replacing the reference avoids leaving an untracked window
        // on screen; its dismiss listener also rebuilds the switch.
        if (workPopup != null && workPopup.isShowing()) {
            workPopup.dismiss();
        }

        StatusRowsBinding rowsBinding = StatusRowsBinding.inflate(LayoutInflater.from(activity));
        workPopup = new PopupWindow(rowsBinding.getRoot(), WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        // Each row handler first checks whether its row already matches the current state, and
        // then only dismisses the popup.
        rowsBinding.stateFour.setOnClickListener(v -> onOnlineOptionClick(taskManager, v));
        rowsBinding.stateThree.setOnClickListener(v -> onRestOptionClick(taskManager, v));
        rowsBinding.stateOne.setOnClickListener(v -> onOfflineOptionClick(taskManager, context, v));
        rowsBinding.stateTwo.setOnClickListener(v -> onOnlineSelected(taskManager, context, v));
        // If no condition matches, no row is checked.
        if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 1) {
            rowsBinding.stateTwo.setCheck(true);
        } else if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 0) {
            rowsBinding.stateOne.setCheck(true);
        } else if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == -3) {
            rowsBinding.stateThree.setCheck(true);
        } else if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == 0 && GlobalState.fareType == 0) {
            rowsBinding.stateFour.setCheck(true);
        }

        workPopup.setOutsideTouchable(true);
        workPopup.setOnDismissListener(() -> enableWorkButton());
        // Gravity 3 is Gravity.LEFT, so the popup is left-aligned under the switch and shifted 10
        // px left.
        workPopup.showAsDropDown(anchor, -10, 0, 3);

        // Popup takes 80% of the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // On a 1080 px wide display this gives 864 px.
        int width = (int)((displayMetrics.widthPixels) * 0.8);
        rowsBinding.getRoot().getLayoutParams().width = width;
    }

    private void onOnlineSelected(DphTaskManager taskManager, Context context, View view) {
        // This is the state in which this row is shown checked, so there is nothing to change.
        if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 1) {
            workPopup.dismiss();
            return;
        }

        // In routeStep 1 it blocks network use, sets notDisturbFlag to 1 and powers off with true.
        // Otherwise the flags are left to NotDisturbTask, run with false.
        if (GlobalState.routeStep == 1) {
            GlobalState.isNetworkAllowed = false;
            GlobalState.notDisturbFlag = 1;
            taskManager.onPowerOffPressed(true);
        } else {
            new NotDisturbTask(context, false).execute();
        }

        workPopup.dismiss();
    }

    private void onOnlineOptionClick(DphTaskManager taskManager, View v) {
        // Already in this row's state, so the popup just closes.
        if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == 0) {
            workPopup.dismiss();
            return;
        }

        // Unlike the rest option, this clears isSyncing and leaves lastUploadTime untouched.
        GlobalState.isNetworkAllowed = true;
        GlobalState.notDisturbFlag = 0;
        GlobalState.isSyncing = false;

        // routeStep 1 resumes work; any other step powers on first.
        if (GlobalState.routeStep == 1) {
            taskManager.onWorkStartPressed();
        } else {
            taskManager.onPowerOnPressed();
        }

        workPopup.dismiss();
    }

    private void onRestOptionClick(DphTaskManager taskManager, View v) {
        // Already resting, so the popup just closes.
        if (GlobalState.routeStep == 1 && GlobalState.dutyStatus == -3) {
            workPopup.dismiss();
            return;
        }

        GlobalState.isNetworkAllowed = true;
        GlobalState.notDisturbFlag = 0;
        // Records the rest request time in epoch milliseconds before the sync flag is raised.
        GlobalState.lastUploadTime = System.currentTimeMillis();
        GlobalState.isSyncing = true;

        // routeStep 1 enters rest; any other step powers on instead.
        if (GlobalState.routeStep == 1) {
            taskManager.onRestPressed();
        } else {
            taskManager.onPowerOnPressed();
        }

        workPopup.dismiss();
    }

    private void onOfflineOptionClick(DphTaskManager taskManager, Context context, View v) {
        // Already in this row's state, so the popup just closes.
        if (GlobalState.routeStep == 0 && GlobalState.notDisturbFlag == 0) {
            workPopup.dismiss();
            return;
        }

        if (GlobalState.routeStep == 1) {
            // isNetworkAllowed is cleared before the socket is toggled off. notDisturbFlag is reset after
            // the toggle.
            GlobalState.isNetworkAllowed = false;
            taskManager.onPowerOffPressed(false);
            GlobalState.notDisturbFlag = 0;
        } else {
            // The same task that onOnlineSelected runs with false is run here with true.
            new NotDisturbTask(context, true).execute();
        }

        workPopup.dismiss();
    }

    /**
     * Clears verifyStatus first, so a later busy-stage click ends the shift without the confirm
     * dialog. It then sends status "8" on the METER channel, shows a warning and plays a prompt.
     */
    private void endShift() {
        GlobalState.verifyStatus = 0;
        taskManager.sendStatusCmd("METER", "8");
        taskManager.showWarningMessage("載客除班");
        taskManager.playOnCarVoice();

        // inviteCount 2, 1 and 0 each take a different background call; any other count stops
        // after the prompt.
        if (GlobalState.inviteCount == 2) {
            taskManager.exitBackground(false);
            // Raises the pending flag with the current time and stores both under the keys the
            // idle branch clears, then flips the button to its busy look.
            GlobalState.isPendingRefresh = true;
            GlobalState.lastRefreshTime = System.currentTimeMillis();
            PrefsHelper.writeBoolean(activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
            PrefsHelper.writeLong(activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
            binding.text2.setAlpha(1.0f);
            binding.text2.setOnClickListener(boardButtonListener);
            binding.text2.setText("路招上車");
            binding.text2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_on, 0,0);
        } else if (GlobalState.inviteCount == 1) {
            taskManager.enterBackground(false);
        } else if (GlobalState.inviteCount == 0) {
            taskManager.exitBackground(false);
        }
    }

    @Override
    public void refresh() {
        // Labels are computed before refreshWorkSwitch runs, so the status colour set inside
        // getDphStatusText is applied first.
        binding.text3.setText(getDphStatusText());
        binding.text1.setText(getShiftStatusText());
        // text1 still receives its text but is removed from layout with GONE when the flag is off.
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_TOP_BID_STATE)) {
            binding.text1.setVisibility(View.GONE);
        }
        refreshWorkSwitch();
        refreshBoardButton();
    }

    /**
     * Does nothing when no popup has been created yet or it is already closed; otherwise
     * dismissing it also runs the switch rebuild.
     */
    public void dismissWorkPopup() {
        if (workPopup != null && workPopup.isShowing()) {
            workPopup.dismiss();
        }
    }
}
