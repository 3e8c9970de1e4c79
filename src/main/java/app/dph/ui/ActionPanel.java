package app.dph.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.DialogHelper;
import app.dialog.TwoButtonDialog;
import app.evsabex.TabsFragment;
import app.menuconfig.ServiceConfig;
import app.net2.JsonMessages;
import app.shift.ui.ShiftDialog;
import app.state.GlobalState;

import app.event.EventMessage;

/**
 * Three-button bar whose labels, icons and click handlers are rebound from GlobalState on every
 * refresh.
 */
public class ActionPanel extends BasePanel {
	private Activity activity;
	private DphTaskManager taskManager;
	private BottomPanelController.Listener presenter;
	private TextView mapButton;
	private TextView shiftButton;
	private TextView moreButton;

	ActionPanel(Activity activity, DphTaskManager taskManager) {
		this.activity = activity;
		this.taskManager = taskManager;

		view = View.inflate(activity, R.layout.action_panel, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		mapButton = view.findViewById(R.id.btngroup_action1);
		shiftButton = view.findViewById(R.id.btnontain_btnaction2);
		moreButton = view.findViewById(R.id.btnaction3);
	}

	/**
	 * A null listener leaves the button visible but dimmed to 35% and without a click handler.
	 */
	private void bindButton(TextView target, int iconRes, String text, View.OnClickListener listener) {
		target.setText(text);
		target.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		
		if(listener == null)
			target.setAlpha(0.35f);
		else
			target.setAlpha(1);

		target.setOnClickListener(listener);
		target.setVisibility(View.VISIBLE);
	}

	/**
	 * Cycles through the map modes: normal, heat map, prediction map.
	 */
	private final View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ServiceConfig serviceConfig = GlobalState
					.getServiceConfig();

			// FUNCTION_ALERT shows the configured notice instead of changing the map mode.
			if (serviceConfig.getMapBtn().equals(
					ServiceConfig.FunctionState.FUNCTION_ALERT)) {
				ServiceConfig.Companion
						.createConfirmDialog(activity,
								serviceConfig.getNoFuncAlert()).show();
				return;
			}

			// mapLayerMode holds the map mode and cycles 0 → 1 → 2 → 0. Any other value leaves the
			// button as it is but still refreshes.
			if (GlobalState.mapLayerMode == 0) {
				GlobalState.mapLayerMode = 1;
				bindButton(mapButton, R.drawable.btn_map_blue, "熱區地圖",
						mapListener);
			} else if (GlobalState.mapLayerMode == 1) {
				GlobalState.mapLayerMode = 2;
				bindButton(mapButton, R.drawable.btn_map_red, "預測地圖",
						mapListener);
			} else if (GlobalState.mapLayerMode == 2) {
				GlobalState.mapLayerMode = 0;
				bindButton(mapButton, R.drawable.btn_map_normal, "一般地圖",
						mapListener);
			}

			// setPresenter must have been called before the map button is clicked, or this throws
			// a NullPointerException.
			presenter.onPanelChanged();
		}
	};

	private final View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainActivity mainActivity = (MainActivity)activity;
			mainActivity.pushFragment(new TabsFragment());
		}
	};

	/**
	 * Starts a shift, or asks for confirmation before ending it.
	 */
	private final View.OnClickListener shiftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ServiceConfig serviceConfig = GlobalState
					.getServiceConfig();

			if (serviceConfig.getZone().equals(
					ServiceConfig.FunctionState.FUNCTION_ALERT)) {
				ServiceConfig.Companion
						.createConfirmDialog(activity,
								serviceConfig.getNoFuncAlert()).show();
				return;
			}

			if (GlobalState.verifyStatus == 0) {
				taskManager.pressDispatchButton();
				bindButton(shiftButton, R.drawable.btn_duty_in, "進班",
						shiftListener);
			} else if (GlobalState.verifyStatus == 1) {
				// Inside MainActivity the shift dialog replaces the confirmation, so the end-shift
				// path below runs only from other activities.
				if (activity instanceof MainActivity) {
					new ShiftDialog((MainActivity) activity, true).getDialog().show();
					return;
				}

				TwoButtonDialog.createTwoButtonDialog(activity, "防誤按，您確定要消班嗎?",
						"確認消班", new DialogHelper.OnActionListener() {
							@Override
							public void onAction() {
								taskManager.pressEndShiftButton();
								bindButton(shiftButton, R.drawable.btn_duty_out,
										"出班", shiftListener);
							}
						}).show();
			}
		}
	};
	
	/**
	 * Cycles through the baby modes and stores the choice.
	 */
	private final View.OnClickListener babyModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// inviteCount cycles 0 → 2 → 1 → 0, not in ascending order. Each step also switches
			// background mode or posts a command.
			if (GlobalState.inviteCount == 0) {
				taskManager.showBeepMessage("自動背娃");
				GlobalState.inviteCount = 2;
				EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STS", "")));
			} else if (GlobalState.inviteCount == 1) {
				taskManager.showBeepMessage("不背娃");
				GlobalState.inviteCount = 0;
				taskManager.exitBackgroundMode();
			} else if (GlobalState.inviteCount == 2) {
				taskManager.showBeepMessage("要背娃");
				GlobalState.inviteCount = 1;
				taskManager.enterBackgroundMode();
			}

			// Persisted under DPH_VARS / sts_baby_mode. commit() writes synchronously.
			SharedPreferences settings = activity.getSharedPreferences("DPH_VARS", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("sts_baby_mode", GlobalState.inviteCount);
			editor.commit();
		}
	};

	/**
	 * Every button is bound with a null listener here, so all are shown but disabled.
	 */
	private void bindDefaultState() {
		ServiceConfig serviceConfig = GlobalState
				.getServiceConfig();
		
		// A null config or FUNCTION_GONE hides the button with INVISIBLE, so it keeps its space in
		// the layout.
		if(serviceConfig == null){
			mapButton.setVisibility(View.INVISIBLE);
		}else if (serviceConfig.getMapBtn().equals(
				ServiceConfig.FunctionState.FUNCTION_GONE)) {
			mapButton.setVisibility(View.INVISIBLE);
		} else if (GlobalState.mapLayerMode == 0) {
			bindButton(mapButton, R.drawable.btn_map_normal, "一般地圖",
					null);
		} else if (GlobalState.mapLayerMode == 1) {
			bindButton(mapButton, R.drawable.btn_map_blue, "熱區地圖",
					null);
		} else if (GlobalState.mapLayerMode == 2) {
			bindButton(mapButton, R.drawable.btn_map_red, "預測地圖",
					null);
		}

		if(serviceConfig == null){
			shiftButton.setVisibility(View.INVISIBLE);
		}else if (serviceConfig.getZone().equals(
				ServiceConfig.FunctionState.FUNCTION_GONE)) {
			shiftButton.setVisibility(View.INVISIBLE);
		} else if (GlobalState.verifyStatus == 1) {
			bindButton(shiftButton, R.drawable.btn_duty_out,
					"插班/退班", null);
		} else if (GlobalState.verifyStatus == 0) {
			bindButton(shiftButton, R.drawable.btn_duty_in, "進班",
					null);
		}

		bindButton(moreButton, R.drawable.btn_more, "更多",
				null);
	}

	/**
	 * In the idle stage the middle button becomes the baby-mode toggle and "more" is enabled. The
	 * map button stays disabled.
	 */
	private void bindBabyModeState() {
		ServiceConfig serviceConfig = GlobalState
				.getServiceConfig();
		
		if (serviceConfig == null) {
			mapButton.setVisibility(View.INVISIBLE);
		} else if (serviceConfig.getMapBtn().equals(
				ServiceConfig.FunctionState.FUNCTION_GONE)) {
			mapButton.setVisibility(View.INVISIBLE);
		} else if (GlobalState.mapLayerMode == 0) {
			bindButton(mapButton, R.drawable.btn_map_normal, "一般地圖",
					null);
		} else if (GlobalState.mapLayerMode == 1) {
			bindButton(mapButton, R.drawable.btn_map_blue, "熱區地圖",
					null);
		} else if (GlobalState.mapLayerMode == 2) {
			bindButton(mapButton, R.drawable.btn_map_red, "預測地圖",
					null);
		}

		if (GlobalState.inviteCount == 0) {
			bindButton(shiftButton, R.drawable.baby_dark, "不背娃",
					babyModeListener);
		} else if (GlobalState.inviteCount == 1) {
			bindButton(shiftButton, R.drawable.baby_dark_bold, "背娃",
					babyModeListener);
		} else if (GlobalState.inviteCount == 2) {
			bindButton(shiftButton, R.drawable.baby_bold, "自動背娃",
					babyModeListener);
		}

		bindButton(moreButton, R.drawable.btn_more, "更多",
				moreListener);
	}

	/**
	 * Buttons are only clickable while idle; otherwise they are shown disabled.
	 */
	private void bindShiftState() {
		ServiceConfig serviceConfig = GlobalState
				.getServiceConfig();
		
		// Buttons get listeners only when fareType and dutyStatus are both 0.
		if (GlobalState.fareType == 0 && GlobalState.dutyStatus == 0) {

			if (serviceConfig == null) {
				mapButton.setVisibility(View.INVISIBLE);
			} else if (serviceConfig.getMapBtn().equals(
					ServiceConfig.FunctionState.FUNCTION_GONE)) {
				mapButton.setVisibility(View.INVISIBLE);
			} else if (GlobalState.mapLayerMode == 0) {
				bindButton(mapButton, R.drawable.btn_map_normal, "一般地圖",
						mapListener);
			} else if (GlobalState.mapLayerMode == 1) {
				bindButton(mapButton, R.drawable.btn_map_blue, "熱區地圖",
						mapListener);
			} else if (GlobalState.mapLayerMode == 2) {
				bindButton(mapButton, R.drawable.btn_map_red, "預測地圖",
						mapListener);
			}

			if(serviceConfig == null){
				shiftButton.setVisibility(View.INVISIBLE);
			}else if (serviceConfig.getZone().equals(
					ServiceConfig.FunctionState.FUNCTION_GONE)) {
				shiftButton.setVisibility(View.INVISIBLE);
			} else if (GlobalState.verifyStatus == 1) {
				bindButton(shiftButton, R.drawable.btn_duty_out,
						"插班/退班", shiftListener);
			} else if (GlobalState.verifyStatus == 0) {
				bindButton(shiftButton, R.drawable.btn_duty_in, "進班",
						shiftListener);
			}

			bindButton(moreButton, R.drawable.btn_more, "更多", moreListener);
		} else {

			if (serviceConfig == null) {
				mapButton.setVisibility(View.INVISIBLE);
			} else if (serviceConfig.getMapBtn().equals(
					ServiceConfig.FunctionState.FUNCTION_GONE)) {
				mapButton.setVisibility(View.INVISIBLE);
			} else if (GlobalState.mapLayerMode == 0) {
				bindButton(mapButton, R.drawable.btn_map_normal, "一般地圖",
						null);
			} else if (GlobalState.mapLayerMode == 1) {
				bindButton(mapButton, R.drawable.btn_map_blue, "熱區地圖",
						null);
			} else if (GlobalState.mapLayerMode == 2) {
				bindButton(mapButton, R.drawable.btn_map_red, "預測地圖",
						null);
			}

			if(serviceConfig == null){
				shiftButton.setVisibility(View.INVISIBLE);
			}else if (serviceConfig.getZone().equals(
					ServiceConfig.FunctionState.FUNCTION_GONE)) {
				shiftButton.setVisibility(View.INVISIBLE);
			} else if (GlobalState.verifyStatus == 1) {
				bindButton(shiftButton, R.drawable.btn_duty_out,
						"插班/退班", null);
			} else if (GlobalState.verifyStatus == 0) {
				bindButton(shiftButton, R.drawable.btn_duty_in, "進班",
						null);
			}

			// dutyStatus -3 or -6, or fleetId "X999", keep "more" clickable while the other
			// buttons are disabled.
			if(GlobalState.dutyStatus == -3 || GlobalState.dutyStatus == -6){
				bindButton(moreButton, R.drawable.btn_more, "更多",
						moreListener);
			}else if("X999".equals(GlobalState.fleetId)){
				bindButton(moreButton, R.drawable.btn_more, "更多",
						moreListener);	
			} else {
				bindButton(moreButton, R.drawable.btn_more, "更多",
						null);
			}
		}
	}

	/**
	 * Order matters: dutyStatus 1 with dispatchMode 0 wins over the order-stage checks. If no
	 * branch matches, the buttons keep their last binding, though the panel is still made visible.
	 */
	@Override
	public void refresh() {
		view.setVisibility(View.VISIBLE);
		if (GlobalState.dutyStatus == 1
				&& GlobalState.dispatchMode == 0) {
			bindDefaultState();
		} else if(GlobalState.isOrderStageBusy()){
			bindShiftState();
		} else if(GlobalState.isOrderStageIdle()){
			bindBabyModeState();
		}
	}

	/**
	 * @param presenter the presenter to set
	 */
	public void setPresenter(BottomPanelController.Listener presenter) {
		this.presenter = presenter;
	}

}
