/*
 * Processes an automatic bid offer held in the "data" object of params. processData first sends a
 * status snapshot through the manager, then reports an immediate refusal with zero distance and
 * duration when duty, dispatch mode or order stage rule the bid out. Otherwise it parses the offer
 * into fields and takes one of two paths. If an ETA can be computed, a route from the current
 * position to the pickup is requested and the bid is reported from the route callback. If not, a
 * bid dialog is shown and a countdown timer keyed by workId posts a "PP" command and reports a
 * timeout when it expires; buildPayload, reportBid and reportTimeout read the fields processData
 * fills.
 */
package app.bid;

import app.net2.SpeechHelper;

import org.greenrobot.eventbus.EventBus;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.JsonMessages;
import app.net2.RideRules;
import app.support.ActivityLifecycleTracker;
import app.event.EventMessage;
import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;
import app.task.BaseTask;

import android.os.CountDownTimer;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoBidTask extends BaseTask {

	public AutoBidTask(DphTaskManager service, JSONObject object) throws JSONException {
		super(service, object);
	}

	/**
	 * Read first in processData, because the status snapshot and every refusal report carry it.
	 */
	private String workId;

	/**
	 * Each key pairs a label with a minute value, both copied into the dialog payload.
	 */
	private String key1Text;
	private int key1Minutes;
	private String key2Text;
	private int key2Minutes;
	private String key3Text;
	private int key3Minutes;
	private String key4Text;
	private int key4Minutes;

	private String message;
	private String toMessage;
	private double pickupLat;
	private double pickupLng;
	private String extraText;
	private int countdownSeconds;
	private String notifyMessage;
	private String shortText;
	private String dFlag2;

	/**
	 * Holds the payload last handed to the bid dialog on the countdown path.
	 */
	private JSONObject pendingPayloadObject=new JSONObject();

	/**
	 * Stays at its initial value on the early refusal paths, because it is only read from params
	 * after those returns.
	 */
	private String extraJson = "";

	/**
	 * Matches the default used when "halt" is absent.
	 */
	private String haltFlagValue = "3";

	public void processData() throws JSONException {
		JSONObject jsonObject = params.getJSONObject("data");

		workId = jsonObject.getString("");

		JSONObject dphStatus = new JSONObject();
		dphStatus.put("cmd", "");
		dphStatus.put("", workId);
		dphStatus.put("", DateFormats.formatCompactNow());
		// Sends "0" while an activity is in the foreground and "1" otherwise.
		dphStatus.put("", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
		dphStatus.put("", GlobalState.dutyStatus);
		dphStatus.put("", GlobalState.orderStage);

		manager.sendUpJson("", "", false, dphStatus.toString());
		// The blocked-duty case must be tested before the plain negative-duty case, since both
		// need dutyStatus below zero; only the blocked case also beeps. Every refusal returns
		// before the offer fields are parsed.
		if (GlobalState.dutyStatus < 0 && GlobalState.isDutyBlocked()) {
			reportBid("", 0, 0);

			playBeep(jsonObject);
			return;
		} else if (GlobalState.dutyStatus < 0) {
			reportBid("", 0, 0);

			return;
		} else if (GlobalState.dispatchMode > 0) {
			reportBid("", 0, 0);

			return;
		} else if (GlobalState.isOrderStageIdle()) {
			// An idle order stage is refused with the code "-6".
			reportBid("-6", 0, 0);

			return;
		}


		// Defaults of 3, 6, 9 and 15 apply when a key is absent.
		key1Minutes = jsonObject.optInt("key1", 3);
		key2Minutes = jsonObject.optInt("key2", 6);
		key3Minutes = jsonObject.optInt("key3", 9);
		key4Minutes = jsonObject.optInt("key4", 15);

		// These use getString, so a missing label throws JSONException out of processData before
		// anything is shown.
		key1Text = jsonObject.getString("key1_txt");
		key2Text = jsonObject.getString("key2_txt");
		key3Text = jsonObject.getString("key3_txt");
		key4Text = jsonObject.getString("key4_txt");

		message = jsonObject.getString("msg");
		toMessage = jsonObject.optString("to_msg");

		pickupLat = jsonObject.getDouble("");
		pickupLng = jsonObject.getDouble("");

		extraText = jsonObject.optString("");
		// Defaults to 15 seconds and sets both the dialog's expiration time and the length of the
		// timer.
		countdownSeconds = jsonObject.optInt("countdown", 15);
		notifyMessage = jsonObject.optString("");

		shortText = jsonObject.optString("short", "");
		dFlag2 = jsonObject.optString("dflag2", "");

		extraJson = params.optString("", "{}");
		haltFlagValue = jsonObject.optString("halt", "3");
		// The route path is taken only when the last status is 1, no short text came with the
		// offer, and RideRules allows it for dFlag2.
		final boolean canCalcEta = GlobalState.getLastStatus() == 1 && shortText.isEmpty() && RideRules.isDiscountAllowed(manager, dFlag2);

		if (canCalcEta) {
			requestLocation(new AsyncTaskCallback() {
				public void handleRoute(RouteInfo route) {
					// The route finishes later, so the state is checked again; if the driver has
					// left status 1, duty ready or the busy stage, no bid is reported.
					if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
						reportBid("", route.getDistance(), route.getDuration());
					}
				}

				@Override
				public void onSuccess(Object result) {
					handleRoute((RouteInfo) result);
				}

				@Override
				public void onFail(String message) {
					// A failed route still reports the bid, with -1 for distance and duration,
					// under the same state checks.
					if (GlobalState.isDutyReady() && GlobalState.isOrderStageBusy() && GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
						reportBid("", -1, -1);
					}
				}
			});

			// On this path no dialog or countdown is started.
			return;
		}

		manager.showStarMessage(DateFormats.formatTimeNow() + notifyMessage);

		pendingPayloadObject = buildPayload();

		// The timer is registered and started before the dialog is shown.
		startCountdown(workId, countdownSeconds);
		sendPayload(pendingPayloadObject);
	}

	private JSONObject buildPayload() {
		JSONObject payload = new JSONObject();
		try {
			// Expiration is in epoch seconds: at 1,000,000 s with a 15-second countdown it is
			// 1,000,015.
			payload.put("expiration_time", System.currentTimeMillis() / 1000 + countdownSeconds);
			payload.put("msg", message);
			payload.put("notifyMsg", notifyMessage);
			payload.put("", extraText);
			payload.put("msg2", toMessage);
			payload.put("key1", key1Minutes);
			payload.put("key2", key2Minutes);
			payload.put("key3", key3Minutes);
			payload.put("key4", key4Minutes);
			payload.put("", key1Text);
			payload.put("", key2Text);
			payload.put("", key3Text);
			payload.put("", key4Text);
			payload.put("", pickupLng);
			payload.put("", pickupLat);
			payload.put("type", "");
			payload.put("workid", workId);
			payload.put("halt", haltFlagValue);
			payload.put("", extraJson);
			payload.put("json", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payload;
	}

	private void requestLocation(AsyncTaskCallback callback) {
		double fromLat = GlobalState.getCurrentLatitude();
		double fromLng = GlobalState.getCurrentLongitude();
		// RouteTask.create chooses the implementation; only an OsmRouteTask also gets the work id
		// and bid type.
		RouteTask task = RouteTask.create(manager.getApplicationContext(), callback);
		if (task instanceof OsmRouteTask) {
			((OsmRouteTask) task).setWorkId(workId);
			((OsmRouteTask) task).setBidType("");
		}
		// Coordinates go in as strings: origin is the current GlobalState position, destination
		// the parsed pickup.
		task.setOriginCoords(String.valueOf(fromLat), String.valueOf(fromLng));
		task.setDestinationCoords(String.valueOf(pickupLat), String.valueOf(pickupLng));
		task.executeInBackground();
	}

	private void playBeep(JSONObject jsonObject) {
		String beepLabel = jsonObject.optString("");
		// Shows the label with the "beep_5_20" sound, then speaks the same label.
		manager.showAndBeep("", beepLabel, "beep_5_20");
		SpeechHelper.speak(manager, beepLabel);
	}

	/**
	 * Falls back to an empty object when extraJson does not parse, so both reports always attach
	 * an object.
	 */
	private JSONObject parseExtraJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(extraJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Sends a bid with msg as its result code, the route distance and duration, and "autobid" set
	 * to "1"; "meter" is "1" only while the order stage is idle.
	 */
	private void reportBid(String msg, int app_distance, int app_duration) {

		JSONObject bid = new JSONObject();
		try {
			bid.put("mid", GlobalState.driverMid);
			bid.put("meter", (GlobalState.isOrderStageIdle()) ? "1" : "0");
			bid.put("", workId);
			bid.put("key_mins", "-1");
			bid.put("", msg);
			bid.put("app_distance", app_distance);
			bid.put("app_duration", app_duration);
			bid.put("", GlobalState.getCurrentLatitude());
			bid.put("", GlobalState.getCurrentLongitude());
			bid.put("", parseExtraJson());
			bid.put("", GlobalState.driverMvpn);
			bid.put("carno", GlobalState.carNo);
			bid.put("pin12", GlobalState.nickname);
			bid.put("carid", GlobalState.carId);
			bid.put("autobid", "1");
			bid.put("reread", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		BookingMessages.sendLdphAt(manager, bid);
	}

	/**
	 * Differs from reportBid in its fixed code "0", distance and duration of -1, "autobid" "0" and
	 * "reread" "1".
	 */
	private void reportTimeout() {

		JSONObject bid = new JSONObject();
		try {
			bid.put("mid", GlobalState.driverMid);
			bid.put("meter", (GlobalState.isOrderStageIdle()) ? "1" : "0");
			bid.put("", workId);
			bid.put("key_mins", "-1");
			bid.put("", "0");
			bid.put("app_distance", -1);
			bid.put("app_duration", -1);
			bid.put("", GlobalState.getCurrentLatitude());
			bid.put("", GlobalState.getCurrentLongitude());
			bid.put("", parseExtraJson());
			bid.put("", GlobalState.driverMvpn);
			bid.put("carno", GlobalState.carNo);
			bid.put("pin12", GlobalState.nickname);
			bid.put("carid", GlobalState.carId);
			bid.put("autobid", "0");
			bid.put("reread", "1");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		BookingMessages.sendLdphAt(manager, bid);
	}

	private void sendPayload(JSONObject payload) {
		manager.showBidDialog(payload);
	}

	private void startCountdown(final String workId, int seconds) {
		// Interval and total are equal and onTick does nothing, so only onFinish matters.
		CountDownTimer cdt = new CountDownTimer(seconds * 1000L, seconds * 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Posts the typed "PP" command with "7" on the EventBus before reporting the
				// timeout.
				EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", "")));
				reportTimeout();
			}
		};
		// Stored under workId so the manager can find the timer by that id; it is then fetched by
		// the same key and started.
		manager.putTimer(workId, cdt);
		manager.getTimer(workId).start();
	}

}
