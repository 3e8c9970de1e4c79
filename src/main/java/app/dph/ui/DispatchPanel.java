/*
 * Builds the dispatch detail panel and redraws it from the shared GlobalState each time refresh
 * runs. Each update method reads duty status, dispatch mode, stop list or last payload and sets
 * the text, visibility and click handlers of the bound rows. Click handlers open the trip info
 * dialog, start navigation, toggle boarding recording through EventBus and status commands, or
 * collect a passenger PIN. A once-per-second ticker on a main-looper Handler shows time left or
 * overdue in dispatch modes 1 and 2. The PIN is sent by a blocking HTTP PUT on a new thread, and
 * errors are posted back to the Handler to be shown on the main thread.
 */
package app.dph.ui;

import app.binding.DetailListBinding;
import app.dialog.ConfirmDialog;
import app.dialog.MapsErrorDialog;
import app.dialog.MessageDialogs;
import app.dialog.TripInfoDialogs;
import app.event.EventMessage;
import com.zalsalix.onedrv.onedrive.R;
import logging.Logger2;
import app.net2.HttpUtils;
import app.net2.JsonMessages;
import app.net2.KeyboardUtils;
import app.net2.NavigationHelper;
import app.net2.ResourceUtils;
import app.net2.TripPointTask;
import app.state.GlobalState;
import app.trip.Stop;
import app.trip.StopList;

import okhttp3.Response;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.DphMapFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class DispatchPanel extends PanelBase {
    private final Activity activity;
    private final DphTaskManager taskManager;
    private final Handler handler;
    private final DetailListBinding binding;
    /**
     * True while the countdown chain is scheduled; countdownTask reposts itself only while this is
     * set, so clearing it ends the chain at its next run.
     */
    private boolean tickerActive = false;
    /**
     * Work id used when trip details are requested with no cached route; it stays empty until
     * updateDestinationText copies activeWorkId in dispatch modes 1 to 3.
     */
    private String pendingCode = "";

    /**
     * Callback for requestTripPoints; it does nothing unless a route is now cached in
     * notifyManager.
     */
    private final TripPointTask.PointListener orderListener = new TripPointTask.PointListener() {
        @Override
        public void onPointsResult(StopList stopList) {
            if (GlobalState.notifyManager.getRoute() != null) {
                // The shared dialog is dismissed only if this activity owns it, so a dialog shown
                // by another activity is left alone.
                if (DphMapFragment.mainDialog != null && DphMapFragment.mainDialog.isShowing() && activity.equals(DphMapFragment.mainDialog.getOwnerActivity())) {
                    DphMapFragment.mainDialog.dismiss();
                }

                DphMapFragment.mainDialog = TripInfoDialogs.show(activity, GlobalState.notifyManager.getRoute(), GlobalState.lastPayload, GlobalState.lastMessage);
                // The callback may arrive after the activity has begun finishing, and the new
                // dialog is then stored but not shown.
                if (!activity.isFinishing()) {
                    DphMapFragment.mainDialog.show();
                }

            }
        }
    };
    private final View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no cached route, trip points are fetched for pendingCode and orderListener
            // shows the dialog when they arrive; with a route, the dialog is rebuilt at once.
            if (GlobalState.notifyManager.getRoute() == null) {
                taskManager.requestTripPoints(pendingCode, "", "", false, orderListener);
            } else {
                if (DphMapFragment.mainDialog != null && DphMapFragment.mainDialog.isShowing()) {
                    DphMapFragment.mainDialog.dismiss();
                }

                DphMapFragment.mainDialog = TripInfoDialogs.show(activity, GlobalState.notifyManager.getRoute(), GlobalState.lastPayload, GlobalState.lastMessage);
                DphMapFragment.mainDialog.show();
            }
        }
    };
    private final View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // stopList state 0 offers a navigation choice dialog. Otherwise it navigates
                // straight to the destination text shown in text3.
                if (GlobalState.stopList != null && GlobalState.stopList.state == 0) {
                    NavigationHelper.createNavigationDialog(activity, 0).show();
                } else {
                    NavigationHelper.navigateToAddress(activity, binding.item3.getText().toString());
                }
            } catch (ActivityNotFoundException e) {
                MapsErrorDialog.create(activity).show();
            }

        }
    };
    private final View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored only when dutyStatus is 1 and dispatchMode is 0; every other state may
            // toggle recording.
            if (GlobalState.dutyStatus != 1 || GlobalState.dispatchMode != 0) {
                // Busy stage starts recording: EventBus command, METER status "8", warning and
                // voice, then the button switches to its board-on label and icon.
                if (GlobalState.isOrderStageBusy()) {
                    GlobalState.verifyStatus = 0;
                    EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "start_record", "")));
                    taskManager.sendStatusCmd("METER", "8");
                    taskManager.showWarningMessage("載客除班");
                    taskManager.playOnCarVoice();
                    binding.item2.setAlpha(1.0F);
                    // Reassigning the same listener keeps the button live, and the next tap is
                    // routed by the order stage again.
                    binding.item2.setOnClickListener(recordClickListener);
                    binding.item2.setText("路招上車");
                    binding.item2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_on, 0, 0);
                } else if (GlobalState.isOrderStageIdle()) {
                    EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "stop_record", "")));
                    taskManager.sendStatusCmd("METER", "9");
                    taskManager.playOffCarVoice();
                    binding.item2.setAlpha(1.0F);
                    binding.item2.setOnClickListener(recordClickListener);
                    binding.item2.setText("路招下車");
                    binding.item2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_off, 0, 0);
                }

            }
        }
    };
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (tickerActive) {
                // lastSyncTime is in seconds and the clock in milliseconds, so a positive diff is
                // time left. Example: 125000 ms gives 2:05, and -65000 ms gives the overdue prefix
                // with 1:05.
                int diff = (int) (GlobalState.lastSyncTime * 1000L - System.currentTimeMillis());
                String msg;
                if (diff >= 0) {
                    msg = "限時 " + String.format(Locale.getDefault(), "%d:%02d", Math.abs(diff) / 1000 / 60, Math.abs(diff) / 1000 % 60);
                } else {
                    msg = "已逾時 " + String.format(Locale.getDefault(), "%d:%02d", Math.abs(diff) / 1000 / 60, Math.abs(diff) / 1000 % 60);
                }

                binding.item8.setText(msg);
                // Reschedules itself every second on the main looper until tickerActive is
                // cleared.
                handler.postDelayed(countdownTask, 1000L);
            }
        }
    };

    /**
     * The activity must be a MainActivity because it is cast to get the task manager; the Handler
     * uses the main looper so work posted from other threads runs there.
     */
    DispatchPanel(Activity activity) {
        this.activity = activity;
        this.taskManager = ((MainActivity)activity).getTaskManager();
        this.handler = new Handler(activity.getMainLooper());
        this.binding = DetailListBinding.inflate(LayoutInflater.from(activity));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        this.binding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Option callbacks for the route choice dialog built in showRouteOptions.
     */
    private void navigateByFixedRoute() {
        NavigationHelper.navigateToPreviousSegment(activity);
    }

    private void navigateByGoogle() {
        NavigationHelper.navigateToCurrentStop(activity);
    }

    private void showRouteOptions(View v) {
        try {
            // The choice dialog appears only when currentIndex is from 1 to alertMessages.size();
            // with size 3, index 2 shows it, while index 0 or 4 navigates straight to the current
            // stop.
            if (GlobalState.alertMessages.size() < GlobalState.stopList.currentIndex || GlobalState.stopList.currentIndex <= 0) {
                NavigationHelper.navigateToCurrentStop(activity);
                return;
            }

            Dialog roDialog = MessageDialogs.showDialog(activity, "導航", "定價車不論司機怎麼走，價格是固定的。", "照定價車路線導航", this::navigateByFixedRoute, "由Google自動導航", this::navigateByGoogle);
            roDialog.show();
        } catch (ActivityNotFoundException e) {
            MapsErrorDialog.create(activity).show();
        }

    }

    /**
     * Must run on the main thread; worker threads reach it through postErrorMessage.
     */
    private void showErrorDialog(String message) {
        MessageDialogs.showMessageWithLabel(activity, "錯誤", message, "了解").show();
    }

    private void updateActionButtons() {
        // On duty status 1 both the record and PIN buttons are hidden.
        if (GlobalState.dutyStatus == 1) {
            binding.item2.setVisibility(View.GONE);
            binding.item4.setVisibility(View.GONE);
        } else {
            binding.item2.setVisibility(View.VISIBLE);
            // Full opacity only for dutyStatus 0; other statuses dim the button but leave it
            // clickable.
            binding.item2.setAlpha(GlobalState.dutyStatus == 0 ? 1.0F : 0.35F);
            if (GlobalState.isOrderStageIdle()) {
                binding.item2.setText("路招下車");
                binding.item2.setOnClickListener(recordClickListener);
                binding.item2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_off, 0, 0);
                // The PIN button shows only in the idle stage and when totalFareText is exactly
                // "1".
                binding.item4.setVisibility(GlobalState.totalFareText.equals("1") ? View.VISIBLE: View.GONE);
                binding.item4.setOnClickListener(view -> showPinDialog(view));
            } else {
                binding.item2.setText("路招上車");
                binding.item2.setOnClickListener(recordClickListener);
                binding.item2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_board_on, 0, 0);
                binding.item4.setVisibility(View.GONE);
            }

        }
    }

    private void startCountdown() {
        // The guard keeps repeated refresh calls from stacking extra countdown chains.
        if (!tickerActive) {
            handler.postDelayed(countdownTask, 1000L);
            tickerActive = true;
        }

    }

    private void updateRouteRow() {
        if (GlobalState.dutyStatus == 1) {
            // Hidden by default; a last message or a stop list in state 0 makes the row visible,
            // and the state-0 case also makes it open trip details.
            binding.container.setVisibility(View.GONE);
            if (GlobalState.lastMessage != null) {
                binding.item7.setText(GlobalState.lastMessage);
                binding.container.setVisibility(View.VISIBLE);
            }

            if (GlobalState.stopList != null && GlobalState.stopList.state == 0) {
                binding.item6.setText("行程 >");
                binding.container.setOnClickListener(this.detailClickListener);
                binding.container.setVisibility(View.VISIBLE);
            }
        } else {
            binding.container.setVisibility(View.GONE);
        }

    }

    private void updateStatusText() {
        // Checks run in order, so a non-zero fareType wins over any dispatchMode; dispatchMode 4
        // or above 5 leaves the previous text in place.
        if (GlobalState.dutyStatus != 1) {
            binding.item1.setText("載客中" + this.describeBackgroundMode());
        } else if (GlobalState.fareType != 0) {
            binding.item1.setText("等回應");
        } else if (GlobalState.dispatchMode == 0) {
            binding.item1.setText("搶答中");
        } else if (GlobalState.dispatchMode == 1) {
            binding.item1.setText("前往中");
        } else if (GlobalState.dispatchMode == 2) {
            binding.item1.setText("到起點");
        } else if (GlobalState.dispatchMode == 3) {
            binding.item1.setText("催客中");
        } else if (GlobalState.dispatchMode == 5) {
            binding.item1.setText("載客中" + this.describeBackgroundMode());
        }

    }

    private void updateDestinationText() {
        if (GlobalState.dutyStatus == 1) {
            // Reset to white first because mode 5 may have turned the text cyan for the empty-stop
            // hint.
            binding.item3.setTextColor(Color.parseColor("#FFFFFF"));
            if (GlobalState.dispatchMode != 1 && GlobalState.dispatchMode != 2 && GlobalState.dispatchMode != 3) {
                if (GlobalState.dispatchMode == 5) {
                    String stop = this.currentStopName(GlobalState.stopList);
                    // An empty stop name shows a hint in cyan instead of a destination.
                    binding.item3.setText(stop.isEmpty() ? "按<行程>語音輸入下車地導航" : stop);
                    binding.item3.setTextColor(Color.parseColor(stop.isEmpty() ? "#00FFFF" : "#FFFFFF"));
                    binding.item3.setVisibility(View.VISIBLE);
                } else {
                    binding.item3.setVisibility(View.GONE);
                }
            } else {
                // Modes 1 to 3 remember the active work id for detailClickListener and show the
                // destination taken from lastPayload.
                pendingCode = GlobalState.activeWorkId;
                if (GlobalState.lastPayload != null) {
                    // The destination is the text between the first "{" and the following "}"
                    int start = GlobalState.lastPayload.indexOf("{");
                    // Example: "Go {Main St} now" gives start 3 and end 11, so item3 shows "Main
                    // St". A missing "}" makes end -1 and substring throws into the catch.
                    int end = GlobalState.lastPayload.indexOf("}", start);

                    try {
                        binding.item3.setText(GlobalState.lastPayload.substring(start + 1, end));
                        binding.item3.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // The fallback shows the whole payload if non-empty, else the first stop
                        // of a state-0 stop list; otherwise item3 keeps its previous content.
                        if (GlobalState.lastPayload != null && !GlobalState.lastPayload.isEmpty()) {
                            binding.item3.setText(GlobalState.lastPayload);
                            binding.item3.setVisibility(View.VISIBLE);
                        } else if (GlobalState.stopList != null && GlobalState.stopList.state == 0 && !GlobalState.stopList.stops.isEmpty()) {
                            binding.item3.setText(((Stop)GlobalState.stopList.stops.get(0)).display);
                            binding.item3.setVisibility(View.VISIBLE);
                        }

                        Logger2.logException(e);
                    }
                }
            }
        } else {
            binding.item3.setVisibility(View.GONE);
        }

    }

    private void updateNavigateButton() {
        // Mode 1 navigates through navClickListener; mode 5 with two or more stops opens the route
        // choice, and with fewer stops the button opens trip details instead.
        if (GlobalState.dispatchMode == 1) {
            binding.item5.setText("開導航 >");
            binding.item5.setVisibility(View.VISIBLE);
            binding.item5.setOnClickListener(navClickListener);
        } else if (GlobalState.dispatchMode == 5) {
            if (GlobalState.stopList != null && GlobalState.stopList.stops.size() > 1) {
                binding.item5.setVisibility(View.VISIBLE);
                binding.item5.setText("開導航 >");
                binding.item5.setVisibility(View.VISIBLE);
                binding.item5.setOnClickListener(v->{showRouteOptions(v);});
            } else {
                binding.item5.setOnClickListener(detailClickListener);
            }
        } else {
            binding.item5.setVisibility(View.GONE);
        }

    }

    private void updateCountdownVisibility() {
        // The countdown row and ticker are active only in dispatch modes 1 and 2.
        if (GlobalState.dispatchMode != 1 && GlobalState.dispatchMode != 2) {
            binding.item8.setVisibility(View.GONE);
            stopCountdown();
        } else {
            binding.item8.setVisibility(View.VISIBLE);
            startCountdown();
        }

    }

    /**
     * Posts to the given Handler so the dialog is built on its looper, since callers run on a
     * worker thread.
     */
    private void postErrorMessage(String message, Handler handler) {
        handler.post(() -> showErrorDialog(message));
    }

    private void stopCountdown() {
        // Only clears the flag; a run already queued sees it and does not repost.
        if (tickerActive) {
            tickerActive = false;
        }

    }

    /**
     * The dialog is not cancelable, so only its confirm and cancel buttons close it; the numeric
     * input gets focus and the keyboard at once.
     */
    private Dialog createPinDialog(Activity activity, Handler handler) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle("輸入旅客PIN碼");
        CornerEditText input = new CornerEditText(activity);
        input.setCornerRadius(10);
        input.setStrokeWidth(3);
        input.setPadding(15, 15, 15, 15);
        input.setTextColor(ResourceUtils.getColor(activity, R.color.popup_countdown_text));
        input.setBackgroundColor(ResourceUtils.getColor(activity, R.color.pin_input_bg));
        input.setPadding(20, 20, 20, 20);
        input.setHint("請在此輸入");
        input.setHintTextColor(ResourceUtils.getColor(activity, R.color.pin_input_hint));
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.requestFocus();
        KeyboardUtils.showKeyboard(activity, input);
        dialog.addContent(input);
        // Confirm passes the input to onPinConfirmed, which reads and sends it on a worker thread.
        dialog.addButton(ConfirmDialog.createTextView(activity, "確認", ResourceUtils.getColor(activity, R.color.popup_primary_button_bg)), (pinDialog, button) -> onPinConfirmed(input, handler, activity, pinDialog, button));
        dialog.addButton(ConfirmDialog.createTextView(activity, "取消", ResourceUtils.getColor(activity, R.color.popup_primary_button_bg)), (d, v) -> {
            d.dismiss();
            KeyboardUtils.hideKeyboard(activity, input.getWindowToken());
        });
        dialog.setCancelable(false);
        return dialog.getDialog();
    }

    /**
     * Blocking network call, run only on the thread started in onPinConfirmed. A response without
     * Status counts as ERROR and shows its Msg or a default; any exception, including a non-JSON
     * body, shows a generic error. Success shows nothing.
     */
    private void submitShiftPin(String pin, Handler handler) {
        try {
            OkHttpClient client = HttpUtils.getClient();
            JSONObject body = new JSONObject();
            body.put("Drv_Mid", GlobalState.driverMid);
            body.put("ShiftPin", pin);
            Response res = client.newCall(HttpUtils.buildJsonPutRequest("https://api.example/api/v9.0/apushiftcreatedphorder", HttpUtils.toJsonBody(body))).execute();
            JSONObject obj = new JSONObject(res.body().string());
            String status = obj.optString("Status", "ERROR");
            if (status.equals("ERROR")) {
                postErrorMessage(obj.optString("Msg", "未知錯誤"), handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            postErrorMessage("發生錯誤", handler);
        }
    }

    private String currentStopName(StopList stopList) {
        if (stopList == null) {
            return "";
        } else if (stopList.stops.size() != 1 && !stopList.stops.isEmpty()) {
            int index = stopList.endIndex;
            return ((Stop)stopList.stops.get(index)).display;
        } else {
            return "";
        }
    }

    private String describeBackgroundMode() {
        // inviteCount 2, or 1 with at least two stops, gives a suffix chosen by onDuty;
        // inviteCount 1 with fewer stops and any other count give fixed suffixes.
        if (GlobalState.inviteCount == 2) {
            return GlobalState.onDuty == 1 ? "(啟動背娃中)" : "(自動背娃)";
        } else if (GlobalState.inviteCount == 1) {
            if (GlobalState.stopList != null && GlobalState.stopList.stops.size() >= 2) {
                return GlobalState.onDuty == 1 ? "(啟動背娃中)" : "(自動背娃)";
            } else {
                return "(背娃中)";
            }
        } else {
            return "(不背娃中)";
        }
    }

    private void submitPin(CornerEditText input, Handler handler) {
        Editable editable = input.getText();
        // Throws NullPointerException on the worker thread if the field has no text object.
        Objects.requireNonNull(editable);
        this.submitShiftPin(editable.toString(), handler);
    }

    private void onPinConfirmed(CornerEditText input, Handler hand, Activity act, Dialog d, View v) {
        // Dismissed before the request starts, so the dialog is gone while the worker thread waits
        // on the network.
        d.dismiss();
        new Thread(() -> submitPin(input, hand)).start();
        KeyboardUtils.hideKeyboard(act, input.getWindowToken());
    }

    private void showPinDialog(View v) {
        Dialog pin = createPinDialog(activity, handler);
        pin.show();
    }

    @Override
    public View getView() {
        return binding.getRoot();
    }

    @Override
    public void refresh() {
        updateStatusText();
        updateCountdownVisibility();
        updateNavigateButton();
        updateDestinationText();
        updateRouteRow();
        updateActionButtons();
    }
}
