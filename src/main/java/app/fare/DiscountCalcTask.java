/*
 * Works out the amount to charge for a fare under a discount rule, either by asking the server or
 * by computing it on the device. The discountCalcMethod preference picks which goes first, and the
 * other is tried only when the first fails. If both fail, the result is a failure with amount 0.
 * Each run posts a debug record naming the source that gave the result, and then the callback gets
 * the DiscountResult on success or its message on failure.
 */
package app.fare;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.CommandFactory;
import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.trip.Stop;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

public class DiscountCalcTask extends BaseApiTask
{
	/**
	 * Amount used in failed results when a discount table entry is missing or the amt or add text
	 * is not an integer. It is also the default for table lookups.
	 */
	private static int notFoundCode = -1;
	/**
	 * Amount used when the cal value names no known method.
	 */
	private static int methodNotFoundCode = -2;
	private static String DISCOUNT_CALC_URL = "https://oneapi.fleet.example/oneWeb/cgi/get.do/discountCalc";

	private JSONObject requestJson;
	private int fareAmount;
	private String calcType;
	private String amount;
	private String addAmount;
	private String discountFlag;
	private DiscountResult result;
	private AsyncTaskCallback listener;
	private String firstMethod;

	public DiscountCalcTask(final Context context, final int fareAmount, final JSONObject discountObj,
		final AsyncTaskCallback listener)
	{
		super(context);
		this.fareAmount = fareAmount;
		this.listener = listener;
		this.calcType = discountObj.optString("cal");
		this.amount = discountObj.optString("amt");
		this.addAmount = discountObj.optString("add");
		this.discountFlag = discountObj.optString("dFlag");
		// Runs after the fields above are set, because the request reads fareAmount, calcType,
		// amount, addAmount and discountFlag.
		this.requestJson = buildRequestJson(discountObj);

		// Only the choice of which method goes first uses this value.
		this.firstMethod = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "discountCalcMethod", "");
	}

	/**
	 * Builds the debug record of inputs and final amount. A JSONException only prints its trace,
	 * and the keys put so far are returned.
	 */
	private JSONObject buildRecordJson(final String source, final DiscountResult discountResult)
	{
		JSONObject recordJson = new JSONObject();
		try
		{
			// Uses "" when activeWorkId is null, because putting null would drop the wid key from the
			// record.
			recordJson.put("wid", GlobalState.activeWorkId == null ? "" : GlobalState.activeWorkId);
			recordJson.put("source", source);
			recordJson.put("inAmt", fareAmount);
			recordJson.put("outAmt", discountResult.getDiscountAmount());
			recordJson.put("dFlag", discountFlag);
			recordJson.put("cal", calcType);
			recordJson.put("amt", amount);
			recordJson.put("add", this.addAmount);
			recordJson.put("firstMethod", this.firstMethod);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return recordJson;
	}

	private JSONObject buildRequestJson(final JSONObject discountObj)
	{
		JSONObject requestJson = new JSONObject();

		try
		{
			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("amt", fareAmount);
			requestJson.put("pay_method", discountObj.optString("payMode"));
			requestJson.put("dynamic_flag", discountFlag);
			requestJson.put("appVer", "1.11.52");
			requestJson.put("appCode", 1115213);
			requestJson.put("appId", "YOUR_APP_ID");
			requestJson.put("os_type", "android");
			requestJson.put("open_target", "");

			requestJson.put("drv_role", GlobalState.driverRole);
			requestJson.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
			requestJson.put("virtualAppId", GlobalState.virtualAppId);

			requestJson.put("cal", calcType);
			requestJson.put("coupon_amt", amount);
			requestJson.put("tip", addAmount);
			requestJson.put("work_id", GlobalState.activeWorkId);
			requestJson.put("on_x", GlobalState.latitudeText);
			requestJson.put("on_y", GlobalState.longitudeText);
			// on_x and on_y start from the current position text with an empty county, and are
			// replaced below only when the first stop has lockDt set.
			requestJson.put("county", "");
			// 有行程停靠點時，改用第一個停靠點的位置與縣市
			if (GlobalState.notifyManager.getStops()!= null) {
				ArrayList<Stop> tmpStopList = GlobalState.notifyManager.getStops();
				if (tmpStopList.size() > 0) {
					if (tmpStopList.get(0).lockDt != null) {
						requestJson.put("on_x", tmpStopList.get(0).lockGpsX);
						requestJson.put("on_y", tmpStopList.get(0).lockGpsY);
						requestJson.put("county", tmpStopList.get(0).city);
					}
				}
			}
			requestJson.put("drv_params", GlobalState.configJson);

		}
		catch(Exception e)
		{
			// Any exception, such as a null notify manager, keeps the keys put before it and skips
			// the rest.
			e.printStackTrace();
		}
		return requestJson;
	}

	private DiscountResult calculateLocally()
	{
		DiscountResult result;
		int discountAmount;

		String discountKey;

		// amt and add must be empty or integer text. Empty counts as 0, and any other text gives
		// a failed result.
		int amountNumber;
		int addNumber;
		try
		{
			// Parsing happens before the switch, so bad text fails even for meter, which ignores
			// amt.
			amountNumber = Integer.parseInt(amount.equals("") ? "0" : amount);
			addNumber = Integer.parseInt(addAmount.equals("") ? "0" : addAmount);
		}
		catch(NumberFormatException e)
		{
			return new DiscountResult(false, notFoundCode, String.valueOf(e.getMessage()));
		}

		switch (calcType)
		{
			case "fixed":
				// For example, amt 50 and add 10 give 60.
				result = new DiscountResult(true, amountNumber + addNumber, "");
				break;
			case "discount":
				// For example, flag A and fare 300 look up A_300, and a stored 250 with add 20
				// gives 270. A stored -1 counts as missing.
				discountKey = discountFlag + "_" + fareAmount;
				discountAmount = PrefsHelper.readInt(context, PrefsHelper.discountTablePrefs, discountKey, notFoundCode);
				if (discountAmount != notFoundCode)
				{
					result = new DiscountResult(true, discountAmount + addNumber, "");
				}
				else
				{
					result = new DiscountResult(false, notFoundCode, "未找到相對應折扣表或金額");
				}
				break;
			case "coupon":
				// For example, fare 300 with amt 50 and add 20 gives 270.
				result = new DiscountResult(true,(fareAmount - amountNumber)  + addNumber, "");
				break;
			case "meter":
				// The fare plus add; amt is not used.
				result = new DiscountResult(true, fareAmount + addNumber, "");
				break;
			default:
				result = new DiscountResult(false, methodNotFoundCode, "未找到對應折扣方法");
				break;
		}

		return result;
	}

	private DiscountResult requestRemoteDiscount()
	{
		OkHttpClient client = HttpUtils.createClient(10000L);
		RequestBody body = RequestBody.create(
				MediaType.parse("application/json"), requestJson.toString());
		Request request = HttpUtils.buildJsonPutRequest(DISCOUNT_CALC_URL, body);
		String responseString = "";
		JSONObject responseJson;
		// Exceptions from the call, a null body or unparsable JSON all end in a failed result
		// whose message comes from parserException.
		try {
			Response response = client.newCall(request).execute();
			responseString = response.body().string();
			responseJson = new JSONObject(responseString);
			return new DiscountResult(responseJson);

		} catch (Exception e) {
			return new DiscountResult(parserException(e));
		}
	}

	@Override
	protected void doInBackground()
	{
		String calcMethodSource = "api";
		DiscountResult tempDiscountResult;
		EventBus eventBus = EventBus.getDefault();
		JSONObject recordJson = new JSONObject();

		// Only the exact text api puts the server first. An empty or missing preference means
		// local first.
		if ("api".equals(this.firstMethod))
		{
			tempDiscountResult = requestRemoteDiscount();

			if (tempDiscountResult.success)
			{
				result = tempDiscountResult;
			}
			else
			{
				calcMethodSource = "local";
				tempDiscountResult = calculateLocally();

				if (tempDiscountResult.success)
				{
					result = tempDiscountResult;
				}
				else
				{
					// Both methods failed, so the result has amount 0 and a message asking for a
					// manual calculation.
					calcMethodSource = "ERROR";
					result = new DiscountResult(false,
							0, "無法計算金額，請人工計算");
				}
			}
		}
		else
		{
			calcMethodSource = "local";
			tempDiscountResult = calculateLocally();

			if (tempDiscountResult.success)
			{
				result = tempDiscountResult;
			}
			else
			{
				tempDiscountResult = requestRemoteDiscount();
				if (tempDiscountResult.success)
				{
					result = tempDiscountResult;
					// The source changes to api only when the fallback succeeds.
					calcMethodSource = "api";
				}
				else
				{
					calcMethodSource = "ERROR";
					result = new DiscountResult(false,
							0, "無法計算金額，請人工計算");
				}
			}
		}

		// Posted on every run after result is set, with the source api, local or ERROR.
		eventBus.post(CommandFactory.buildDebugJson("dbg", "ggs", "DiscountCalc",
				buildRecordJson(calcMethodSource, result),false, false));
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();

		if (listener != null)
		{
			if (result.success)
			{
				listener.onSuccess(result);
			}
			else
			{
				listener.onFail(result.getMessage());
			}
		}
	}

	/**
	 * Outcome of one calculation: whether it worked, the amount to charge and a message.
	 */
	public class DiscountResult
	{
		private boolean success = false;
		private int discountAmount = 0;
		private String message;

		/**
		 * Used for exceptions; success stays false and the amount stays 0.
		 */
		public DiscountResult(final String error)
		{
			this.message = error;
		}

		public DiscountResult(final JSONObject responseJson)
		{
			// A missing status reads as ERR and fails, while an OK reply without dis_amt succeeds
			// with amount -1. The message comes from alert_msg on success and from msg on failure.
			String status = responseJson.optString("status", "ERR");
			if (status.equals("OK"))
			{
				success = true;
				discountAmount = responseJson.optInt("dis_amt", -1);
				message = responseJson.optString("alert_msg", "");
			}
			else {
				success = false;
				discountAmount = -1;
				message = responseJson.optString("msg", "");
			}
		}
		public DiscountResult(final boolean success, final int discountAmount, final String message)
		{
			this.success = success;
			this.discountAmount = discountAmount;
			this.message = message;
		}
		public int getDiscountAmount()
		{
			return discountAmount;
		}

		public String getMessage()
		{
			return message;
		}

	}
}
