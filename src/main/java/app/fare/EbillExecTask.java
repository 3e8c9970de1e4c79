/*
 * Sends an electronic bill update for a payment to the server and reports the outcome to the
 * callback. One constructor takes the hail time and position directly. The other builds a fuller
 * body from a TripState and adds each group of points only when the trip has it. The call succeeds
 * only when both Svc and Api_ret are 1; otherwise the server's message and status become the error
 * text.
 */
package app.fare;

import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.DateFormats;
import app.net2.HttpUtils;
import app.net2.TripState;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

public class EbillExecTask extends BaseApiTask
{
	private JSONObject requestJson;
	private boolean success = false;
	private String errorMessage = "";
	private AsyncTaskCallback listener;

	public EbillExecTask(
		final Context context,
		final String paymentId,
		final String tripType,
		final long hailTimestamp,
		final double hailLatitude,
		final double hailLongitude,
		final AsyncTaskCallback listener)
	{
		super(context);
		this.listener = listener;
		this.requestJson = buildRequestJson(
			paymentId,
			tripType,
			hailTimestamp,
			hailLatitude,
			hailLongitude);
	}

	private JSONObject buildRequestJson(
		final String paymentId,
		final String tripType,
		final long hailTimestamp,
		final double hailLatitude,
		final double hailLongitude)
	{
		JSONObject requestJson = new JSONObject();

		try
		{
			// The caller's tripType value goes under wid, the fixed value person goes under trip,
			// and the hail time and position go under the BH5 keys.
			requestJson.put("exec_spid", "editByDrv");
			requestJson.put("payid", paymentId);
			requestJson.put("trip", "person");
			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("wid", tripType);
			requestJson.put("BH5transTime", DateFormats.formatCompact(hailTimestamp));
			requestJson.put("BH5transGPS_y", hailLatitude);
			requestJson.put("BH5transGPS_x", hailLongitude);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return requestJson;
	}

	@Override
	protected void doInBackground()
	{
		try
		{
			OkHttpClient client = HttpUtils.getClient();
			Response response = client.newCall(HttpUtils.buildJsonPutRequest(
				"https://payapi.fleet.example/ebill/ppe_exec_sp.php",
				HttpUtils.toJsonBody(requestJson))).execute();

			JSONObject responseJson = new JSONObject(response.body().string());

			String svcCode = responseJson.optString("Svc");
			String apiResult = responseJson.optString("Api_ret");

			// For example, Svc 1 with Api_ret 0 fails, and Msg X with Status E01 gives the text X
			// (錯誤代碼: E01).
			if(svcCode.equals("1") && apiResult.equals("1"))
				success = true;
			else
			{
				String status = responseJson.optString("Status");
				String statusMessage = responseJson.optString("Msg");
				errorMessage = statusMessage + " (錯誤代碼: " + status + ")";
			}
		}
		catch(Exception e)
		{
			// A network or parse failure leaves success false and errorMessage empty, and
			// onPostExecute reports that as a network check prompt.
			e.printStackTrace();
		}
	}

	public EbillExecTask(final Context context, final TripState trip,
		final AsyncTaskCallback listener)
	{
		super(context);
		this.listener = listener;
		this.requestJson = buildPaymentJson(trip);
	}

	private JSONObject buildPaymentJson(final TripState trip)
	{
		JSONObject requestJson = new JSONObject();
		try
		{
			requestJson.put("exec_spid", "editByDrv");
			requestJson.put("payid", trip.getPaymentId());
			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("trip", trip.getTripType());

			// The hail, BH5 and off-car groups are each added only when the trip reports having
			// them, with times formatted by formatCompact.
			if(trip.hasHail())
			{
				requestJson.put("hailGPS_y", trip.getHailLatitude());
				requestJson.put("hailGPS_x", trip.getHailLongitude());
				requestJson.put("hailTime", DateFormats.formatCompact(trip.getHailTimestamp()));
			}
			// getHailAddress must not return null here, because only JSONException is caught and
			// anything else escapes the constructor.
			if(trip.getHailAddress().length() != 0)
			{
				requestJson.put("hailAddr", trip.getHailAddress());
			}
			if(trip.hasBh5())
			{
				requestJson.put("BH5transGPS_y", trip.getBh5Latitude());
				requestJson.put("BH5transGPS_x", trip.getBh5Longitude());
				requestJson.put("BH5transTime", DateFormats.formatCompact(trip.getBh5Timestamp()));
			}
			if(trip.hasOffCar())
			{
				requestJson.put("offGPS_y", trip.getOffCarLatitude());
				requestJson.put("offGPS_x", trip.getOffCarLongitude());
				requestJson.put("offTime", DateFormats.formatCompact(trip.getOffCarTimestamp()));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return requestJson;
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		// An empty errorMessage on failure means no server reply was read, so a generic network
		// prompt is shown instead.
		if(listener != null && success)
			listener.onSuccess(null);
		else if(listener != null && errorMessage.isEmpty())
			listener.onFail("請檢查網路通訊是否良好");
		else if(listener != null)
			listener.onFail(errorMessage);
	}

	final String url = "https://payapi.fleet.example/ebill/ppe_exec_sp.php";
}
