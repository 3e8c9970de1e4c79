/*
 * Builds a timed popup from a JSON payload: up to four answer keys, a give-up button and a
 * countdown. The constructor copies payload fields into plain fields. The host then calls
 * setActivity, which creates the handler, then setRootView and findViews, and then bindPopup.
 * bindPopup fills the views, wires the clicks, starts the countdown and reports the popup through
 * the task manager. Every way out goes through dismiss, which applies tap deadlines and a one-shot
 * flag before handing the key to the subclass's performAction and then to runKeyAction.
 * runKeyAction posts EventBus events described in the payload.
 */
package app.renralor;

import app.state.GlobalState;

import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.analytics.CommandFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;
import app.event.EventMessage;
import logging.Logger2;

abstract public class DphPopup
{
	boolean hasTitle = false;
	boolean hasGps = false;
	/**
	 * Kept as the raw payload string so getHaltText can fall back when it does not parse as an
	 * integer.
	 */
	private String haltCount = "3";
	ArrayList pointList = new ArrayList<>();
	Handler handler;
	protected final JSONObject payload;
	/**
	 * Remaining seconds are expirationTime (epoch seconds) minus the current epoch second. For
	 * example, 1000 minus 995 shows 5. Re-posting every 500 ms keeps the display within half a
	 * second. Once the value goes negative it dismisses with key 5, which no deadline guard
	 * blocks.
	 */
	Runnable countdownTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!countdownRunning)
				return;
			int remain = (int) (expirationTime - System.currentTimeMillis() / 1000);
			if (remain >= 0)
			{
				countdownView.setText(String.valueOf((int) (expirationTime - System.currentTimeMillis() / 1000)));
				if (secondaryCountdownView != null)
					secondaryCountdownView.setText(String.valueOf((int) (expirationTime - System.currentTimeMillis() / 1000)));
				handler.postDelayed(countdownTask, 500);
			}
			else
				dismiss(5);
		}
	};
	DphTaskManager taskManager;
	DphPopupActivity activity;
	View rootView;
	TextView titleView;
	TextView messageView;
	TextView distanceView;
	RelativeLayout hintLayout;
	View hintView;
	LinearLayout keysLayout;
	AnswerPanel rowKey1;
	AnswerPanel rowKey2;
	AnswerPanel rowKey3;
	AnswerPanel rowKey4;
	Button giveUpButton;
	TextView countdownView;
	TextView secondaryCountdownView;
	String title;
	double gpsX;
	double gpsY;
	String message;
	String firstKeyLabel;
	String secondKeyLabel;
	String thirdKeyLabel;
	String fourthKeyLabel;
	String giveUpLabel;
	String popupType;
	String workId;
	String serviceId;
	String babyFlag;
	/**
	 * Epoch seconds. When the payload omits it, optLong yields 0, so startCountdown treats the
	 * popup as already expired.
	 */
	Long expirationTime;
	int timeoutSeconds;
	boolean hasDirectionApi = false;
	double boundNeLat = 0;
	double boundSwLat = 0;
	double boundNeLng = 0;
	double boundSwLng = 0;
	String tripInfo = "";
	int duration = 0;
	boolean countdownRunning = false;
	protected boolean initialized = false;

	/**
	 * These defaults apply only until initDeadlines runs. Until then, every tap is ignored for 12
	 * seconds after construction.
	 */
	protected boolean expiresSoon = true;

	protected long giveUpDeadline = System.currentTimeMillis() + 12000;

	protected long keyDeadline = System.currentTimeMillis() + 12000;
	/**
	 * One-shot flag, so performAction and runKeyAction run at most once per popup.
	 */
	private boolean dismissed = false;
	public DphPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject payload)
	{
		this.activity = activity;
		this.taskManager = taskManager;
		this.payload = payload;
		parse(payload);
	}
	private void parse(JSONObject payload)
	{
		title = payload.optString("title");
		gpsX = payload.optDouble("gpsx", 0);
		gpsY = payload.optDouble("gpsy", 0);
		message = payload.optString("msg");
		firstKeyLabel = payload.optString("key1");
		secondKeyLabel = payload.optString("key2");
		thirdKeyLabel = payload.optString("key3");
		fourthKeyLabel = payload.optString("key4");
		popupType = payload.optString("type");
		workId = payload.optString("workid");
		// -1 marks an absent timeout.
		timeoutSeconds = payload.optInt("timeout", -1);
		babyFlag = payload.optString("baby", "0");
		expirationTime = payload.optLong("expiration_time");
		serviceId = payload.optString("svcid", "dph");
		haltCount = payload.optString("halt", "3");
		hasDirectionApi = payload.optBoolean("hasDirectionApi", false);
		boundNeLat = payload.optDouble("boundNELat", 0);
		boundNeLng = payload.optDouble("boundNELng", 0);
		boundSwLat = payload.optDouble("boundSWLat", 0);
		boundSwLng = payload.optDouble("boundSWLng", 0);
		tripInfo = payload.optString("tripInfo");
		duration = payload.optInt("duration");

		// optString returns an empty string for a missing title, so a missing title just hides the
		// title view.
		hasTitle = !title.isEmpty();
		hasGps = hasValidGps(gpsX, gpsY);
		giveUpLabel = payload.optString("giveUpKey", "放棄");

		pointList = parsePoints(payload);
	}
	/**
	 * Each element must be an [x, y] array. The first missing or malformed entry stops parsing,
	 * but points added before it are kept.
	 */
	private ArrayList parsePoints(JSONObject payload)
	{
		ArrayList points = new ArrayList();
		try
		{
			JSONArray plist = payload.getJSONArray("pointList");
			int numElements = plist.length();
			for (int i = 0; i < numElements; i++)
			{
				JSONArray point = plist.getJSONArray(i);
				double x = point.getDouble(0);
				double y = point.getDouble(1);
				LatLng ll = new LatLng(x, y);
				points.add(ll);
			}
		}
		catch (Exception e)
		{
		}
		return points;
	}
	public String getTripInfo()
	{
		return tripInfo;
	}
	public TextView getDistanceView()
	{
		return distanceView;
	}

	public String getPopupType()
	{
		return popupType;
	}

	public String getWorkId()
	{
		return workId;
	}

	public String getWorkIdValue()
	{
		return workId;
	}

	public boolean isDirectionApi()
	{
		return hasDirectionApi;
	}

	public boolean isDirectionApiDisabled()
	{
		return false;
	}
	/**
	 * Gives "T" for a non-empty key label and "F" for an empty one. It is used to encode which
	 * keys exist in the POP debug string.
	 */
	protected String toFlag(String key)
	{
		return "".equals(key) ? "F" : "T";
	}

	abstract public void createView(Context context);

	abstract public void performAction(int key);

	public void resetAndClose()
	{
		stopCountdown();
		closeActivity();
	}

	public void acknowledge()
	{
	}

	public boolean canShow()
	{
		return true;
	}

	public boolean canDismiss()
	{
		return true;
	}

	public void onDismissed()
	{
	}

	/**
	 * Key codes are 1 to 4 for the answer rows, 5 for timeout and 6 for give-up. The deadline
	 * checks come before the flag, so early taps are dropped without using up the single allowed
	 * dismissal.
	 */
	public void dismiss(int key)
	{
		if (key == 6 && System.currentTimeMillis() < giveUpDeadline)
			return;
		if (key >= 1 && key <= 4 && System.currentTimeMillis() < keyDeadline)
			return;
		if (dismissed)
			return;
		dismissed = true; // 一旦按下按鈕就要不能按

		performAction(key);
		runKeyAction(key);
	}

	/**
	 * Sends a bid_scr report with distance and duration fixed at 0. It returns quietly when no
	 * task manager is set.
	 */
	protected void reportBidScreen()
	{
		if (taskManager == null)
			return;
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "bid_scr");
			jobj.put("state", "pop_up");
			jobj.put("wid", getWorkId());
			jobj.put("app_distance", 0);
			jobj.put("app_duration", 0);
			jobj.put("type", popupType);
			taskManager.sendUpJson(serviceId, "ggs", false, jobj.toString());
		}
		catch (JSONException e)
		{
			Logger2.log("buildBidScrException");
			Logger2.logException(e);
		}
	}

	public void startCountdown()
	{
		// If the popup has already expired, it dismisses with timeout and closes the activity.
		// Otherwise countdownRunning prevents a second posting of the task.
		long remain = expirationTime - System.currentTimeMillis() / 1000;
		if (remain < 0)
		{
			dismiss(5);
			closeActivity();
		}
		else if (!countdownRunning)
		{
			countdownRunning = true;
			handler.post(countdownTask);
		}
	}

	/**
	 * The handler is bound to the activity's main looper, so the countdown updates views on the UI
	 * thread. This must run before startCountdown, which posts to the handler.
	 */
	public void setActivity(DphPopupActivity activity)
	{
		this.activity = activity;
		handler = new Handler(this.activity.getMainLooper());
	}
	public void setTaskManager(DphTaskManager manager)
	{
		taskManager = manager;
	}

	/**
	 * Runs once. Give-up taps are then ignored for 1 s and key taps for 300 ms. expiresSoon is
	 * true when expiry is under 3 s away. For example, now 10,000 ms plus 3,000 is 13,000, which
	 * is greater than 12,000 ms for an expiry of 12 s.
	 */
	public void initDeadlines()
	{
		if (initialized)
			return;
		giveUpDeadline = System.currentTimeMillis() + 1000;
		keyDeadline = System.currentTimeMillis() + 300;
		Log.d("DphTaskManager", "CUR_TIME " + new Date(System.currentTimeMillis()));
		Log.d("DphTaskManager", "EXP_TIME " + new Date(expirationTime * 1000));
		expiresSoon = System.currentTimeMillis() + 3000 > expirationTime * 1000;
		initialized = true;
	}

	public void setRootView(View rootView)
	{
		this.rootView = rootView;
	}
	/**
	 * findViews must run first, because messageView, distanceView, titleView and hintLayout are
	 * used here.
	 */
	public void bindPopup()
	{
		rowKey1 = new AnswerPanel(this.activity, rootView.findViewById(R.id.RowKey1), this.firstKeyLabel, 0);
		rowKey2 = new AnswerPanel(this.activity, rootView.findViewById(R.id.RowKey2), this.secondKeyLabel, 0);
		rowKey3 = new AnswerPanel(this.activity, rootView.findViewById(R.id.RowKey3), this.thirdKeyLabel, 0);
		rowKey4 = new AnswerPanel(this.activity, rootView.findViewById(R.id.RowKey4), this.fourthKeyLabel, 0);
		countdownView = rootView.findViewById(R.id.tv_countdown);
		giveUpButton = rootView.findViewById(R.id.giveUpButton);
		// INVISIBLE keeps the button's space in the layout. The label is empty only when the
		// payload sets giveUpKey to an empty string.
		giveUpButton.setVisibility(giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);

		//事件繫結
		rowKey1.setClickListener((v) -> onKey1Click(v));
		rowKey2.setClickListener((v) -> onKey2Click(v));
		rowKey3.setClickListener((v) -> onKey3Click(v));
		rowKey4.setClickListener((v) -> onKey4Click(v));
		giveUpButton.setOnClickListener((v) -> onGiveUpClick(v));

		messageView.setText(this.message);
		// With valid GPS the message gets five lines. Without it the distance line is removed.
		if (hasValidGps(gpsX, gpsY))
		{
			messageView.setLines(5);
		}
		else
		{
			distanceView.setVisibility(View.GONE);
		}
		messageView.setMovementMethod(new ScrollingMovementMethod());
		// The hint container is shown only when the hint view exists in the layout and the payload
		// carries GPS.
		if (null != hintView)
		{
			hintLayout.setVisibility(View.VISIBLE);
			if (!hasGps)
			{
				hintLayout.setVisibility(View.GONE);
			}
		}
		titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		if (hasTitle)
		{
			titleView.setText(title);
			titleView.setTextSize(GlobalState.textSizeOffset + 16);
		}

		startCountdown();


		// For work id w1 with only key1 and key2 labelled, this sends POP/w1/T/T/F/F.
		if (taskManager != null)
		{
			taskManager.sendUpStr("dbg", "ggs", false, "POP/" + workId + "/" + toFlag(this.firstKeyLabel)
				 + "/"  + toFlag(secondKeyLabel) + "/" + toFlag(thirdKeyLabel) + "/" + toFlag(fourthKeyLabel));
			reportBidScreen();
		}
		else
		{
			Logger2.log("Someone popup when DphTaskManager is null.");
			Logger2.logException(new Exception("Dph is null when Popup"));
		}
		// Runs after startCountdown, so the small countdown keeps being updated by the task while
		// hidden.
		rootView.findViewById(R.id.title_container).setVisibility(View.VISIBLE);
		((TextView) rootView.findViewById(R.id.textView_title_message)).setText("");
		((TextView) rootView.findViewById(R.id.tv_countdown_small)).setVisibility(View.INVISIBLE);
	}
	/**
	 * Halt values below 10, including negative ones, get one suffix and others get a shorter one.
	 * A non-numeric halt falls back to the text for 3.
	 */
	public String getHaltText()
	{
		try
		{
			if (Integer.parseInt(haltCount) < 10)
				return haltCount + "分鐘\n停此客";
			return haltCount + "分\n停此客";
		}
		catch (Exception e)
		{
			return "3分鐘\n停此客";
		}
	}

	public boolean handleCustomKey(String key)
	{
		return false;
	}

	/**
	 * A zero in either coordinate counts as no GPS.
	 */
	protected boolean hasValidGps(double gpsX, double gpsY)
	{
		return gpsX != 0 && gpsY != 0;
	}

	void stopCountdown()
	{
		countdownRunning = false;
	}

	protected void closeActivity()
	{
		if (activity != null)
			activity.closeAndReturn();
	}

	protected void onReady()
	{
	}

	/**
	 * Each row and the give-up button only forward a fixed key code to dismiss.
	 */
	private void onKey1Click(View v)
	{
		dismiss(1);
	}
	private void onKey2Click(View v)
	{
		dismiss(2);
	}
	private void onKey3Click(View v)
	{
		dismiss(3);
	}
	private void onKey4Click(View v)
	{
		dismiss(4);
	}
	private void onGiveUpClick(View v)
	{
		dismiss(6);
	}
	/**
	 * Looks up "key<N>Action", for example key6Action for give-up and key5Action for timeout. TAB
	 * posts a jump-tab command built from page and para. FRAGMENT posts PUSH_FRAGMENT with an
	 * empty parameter map. Any other action type does nothing, and missing fields are swallowed.
	 */
	public void runKeyAction(int key)
	{
		String actionKey = "key" + key + "Action";

		JSONObject actionObject = payload.optJSONObject(actionKey);
		if (actionObject != null)
		{
			try
			{
				String actionType = actionObject.getString("action");
				HashMap params;
				EventBus eb = EventBus.getDefault();
				if (actionType.equals("TAB"))
				{
					String page = actionObject.getString("page");
					JSONObject para = actionObject.getJSONObject("para");
					eb.post(CommandFactory.buildJumpTab(page, para));
				}
				else if (actionType.equals("FRAGMENT"))
				{
					params = new HashMap();
					eb.post(new EventMessage(JsonMessages.buildMapCommand("system", "PUSH_FRAGMENT", params)));
				}
			}
			catch (JSONException e)
			{

			}

		}
	}
	/**
	 * The small countdown is found here so the countdown task can update it when present.
	 */
	public void findViews()
	{
		titleView = rootView.findViewById(R.id.textView_title);
		messageView = rootView.findViewById(R.id.tv_query_assign_message);
		distanceView = rootView.findViewById(R.id.tv_distance_message);
		hintView = rootView.findViewById(R.id.iv_query_assign_message_flat_rate);
		hintLayout = rootView.findViewById(R.id.rl_query_assign_message_container);
		keysLayout = rootView.findViewById(R.id.row_group);
		secondaryCountdownView = rootView.findViewById(R.id.tv_countdown_small);
	}
	public double getBoundNeLat()
	{
		return boundNeLat;
	}
	public double getBoundNeLng()
	{
		return boundNeLng;
	}
	public double getBoundSwLat()
	{
		return boundSwLat;
	}
	public double getBoundSwLng()
	{
		return boundSwLng;
	}
	public int getDuration()
	{
		return duration;
	}
	public Long getExpirationTime()
	{
		return expirationTime;
	}
	public double getGpsX()
	{
		return gpsX;
	}
	public double getGpsY()
	{
		return gpsY;
	}
	public String getMessage()
	{
		return message;
	}
	/**
	 * Returns the popup's own list, so changes made by the caller show here too.
	 */
	public ArrayList getPointList()
	{
		return pointList;
	}
}
