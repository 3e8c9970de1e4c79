/*
 * Shows a dialog of shift actions built on ButtonDialog. The constructor builds the buttons, then
 * requests the card count; the insert-forward button is enabled only when that count is above
 * zero. The service config decides whether that button shows and whether a tap only raises a
 * notice. A successful insert closes the dialog and, if a ReloadListener is set, calls it a second
 * later. Leaving a shift first asks for confirmation.
 */
package app.shift.ui;

import app.state.GlobalState;

import app.menuconfig.ServiceConfig;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.ButtonDialog;
import app.dialog.TwoButtonDialog;
import app.dialog.MessageDialogs;

import app.analytics.CommandFactory;

import app.net2.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import app.shiftcard.ShiftCount;
import app.shiftcard.ShiftCountTask;

import app.shiftinsert.CancelShiftTask;

public class ShiftDialog
	extends ButtonDialog {
	private MainActivity activity;
	private TextView	insertForwardButton;
	private DphTaskManager taskManager;
	private TextView	emptySeatQueryButton;
	private TextView	leaveButton;
	/**
	 * When false, the empty-seat button is still created and wired but never added to the layout.
	 */
	private boolean		showSeatQuery;
	private TextView	cancelShiftButton;
	/**
	 * Stays null unless setListener is called; while null, a successful insert triggers no reload.
	 */
	private ReloadListener listener = null;

	interface ReloadListener {
		void onReload();
	}

	public ShiftDialog(MainActivity activity, boolean showSeatQuery) {
		super(activity);
		this.activity = activity;
		this.taskManager = activity.getTaskManager();
		this.showSeatQuery = showSeatQuery;
		setTitle("插班卡數: ");
		setMessage("一卡可往前插一班");
		closeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_black_24dp, 0, 0, 0);
		setCloseButtonVisible(true);
		setLogoVisible(false);
		// buildButtons must run first, because the count callback updates insertForwardButton.
		buildButtons();
		loadShiftCount();
	}

	private void buildButtons() {
		insertForwardButton = createTextView(activity, "往前插一班", ResourceUtils.getColor(activity, R.color.locationOrange));
		// Starts dimmed and disabled; loadShiftCount enables it only for a count above zero, e.g.
		// 0 keeps it off and 2 turns it on.
		insertForwardButton.setAlpha(0.2f);
		insertForwardButton.setEnabled(false);
		emptySeatQueryButton = createTextView(activity, "空排點查詢", ResourceUtils.getColor(activity, R.color.locationOrange));
		leaveButton = createTextView(activity, "退班", ResourceUtils.getColor(activity, R.color.locationOrange));
		cancelShiftButton = createTextView(activity, "班出被取消權益", ResourceUtils.getColor(activity, R.color.locationOrange1c));
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(insertForwardButton);
		if (showSeatQuery) {
			layout.addView(emptySeatQueryButton);
		}
		layout.addView(leaveButton);
		layout.addView(cancelShiftButton);
		final ServiceConfig config = GlobalState.getServiceConfig();
		// A missing config also hides the button. The same config object is captured for the click
		// handler.
		if (config == null || config.getPostCard().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
			insertForwardButton.setVisibility(View.GONE);
		}
		insertForwardButton.setOnClickListener(v -> onInsertForwardClick(config, v));
		emptySeatQueryButton.setOnClickListener(v -> onEmptySeatClick(v));
		leaveButton.setOnClickListener(v -> onLeaveClick(v));
		cancelShiftButton.setOnClickListener(v -> onCancelShiftClick(v));
		addContent(layout);
	}

	private void loadShiftCount() {
		new ShiftCountTask(activity, new AsyncTaskCallback<ShiftCount>() {

			@Override
			public void onSuccess(ShiftCount shiftCount) {
				// Only success adds the count to the title; on failure the title keeps no number
				// and the button stays disabled.
				setTitle("插班卡數: " + shiftCount.getCount());
				if (shiftCount.getCount() > 0) {
					insertForwardButton.setAlpha(1f);
					insertForwardButton.setEnabled(true);
				}
			}

			@Override
			public void onFail(String message) {

			}
		}).execute();
	}


	private void submitInsert() {
		new CancelShiftTask(activity, new AsyncTaskCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				if (listener != null) {
					// The reload runs 1000 ms later on the main looper, while the dialog closes at
					// once; the listener field is read again when the delay ends.
					new Handler(activity.getMainLooper()).postDelayed(() -> reload(), 1000);

				}
				getDialog().dismiss();
			}

			private void reload() {
				listener.onReload();
			}

			@Override
			public void onFail(String message) {
				MessageDialogs.showMessage(activity, "插班失敗", message).show();
				getDialog().dismiss();
			}
		}).execute();
	}

	private void onInsertForwardClick(final ServiceConfig config, View view) {
		if (config == null) {
			return;
		}
		// An ALERT state shows the configured notice instead of submitting; any other state
		// submits the insert.
		if (config.getPostCard().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)) {
			ServiceConfig.Companion.createConfirmDialog(activity, config.getNoFuncAlert()).show();
			return;
		}


		submitInsert();
	}

	private void onEmptySeatClick(View view) {
		activity.showFragment(new ZoneMapFragment());
		getDialog().dismiss();
	}

	private void onLeaveClick(View view) {
		showLeaveConfirm();
	}

	private void onCancelShiftClick(View view) {
		// Closes the dialog and shows a fixed explanatory message; no request is made.
		getDialog().dismiss();
		MessageDialogs.showMessage(activity, "班出被取消權益", "班出單如被取消，６分鐘內回班點按進班，自動插回原順位。")
			.show();
	}

	private void confirmLeave() {
		// Ends the shift through the task manager, posts the built status command on the default
		// EventBus, then closes the dialog.
		taskManager.pressEndShiftButton();
		EventBus.getDefault().post(CommandFactory.buildSts());
		getDialog().dismiss();
	}

	private void showLeaveConfirm() {
		TwoButtonDialog
			.createTwoButtonDialog(activity, "防誤按，您確定要消班嗎?", "確認消班", () -> confirmLeave())
			.show();
	}

	public void setListener(ReloadListener listener) {
		this.listener = listener;
	}
}
