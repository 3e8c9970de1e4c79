/*
 * Asks the server to check a trip's fare. The request carries the trip's base points, the
 * accumulated time and distance, and readings from the connected meter when present, along with
 * the old fare, county and driver details. The reply is parsed into a MeterFareResult that always
 * goes to the callback's onSuccess, whether or not the call worked.
 */
package app.fare;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.DateFormats;
import app.net2.HttpUtils;
import app.track.TripState;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

public class MeterFareCheckTask extends BaseApiTask
{
	private static String METER_FARE_CHECK_URL =
		"https://oneapi.fleet.example/oneWeb/cgi/get.do/midMeterFareChk";
	private TripState trip;
	private int oldFare;
	private String county;
	private JSONObject requestJson;
	private MeterFareResult result = null;
	private AsyncTaskCallback listener;

	public MeterFareCheckTask(final Context context, final TripState trip, final int oldFare,
		final String county, final AsyncTaskCallback listener)
	{
		super(context);
		this.trip = trip;
		this.oldFare = oldFare;
		this.county = county;
		this.listener = listener;
		// Must run after trip, oldFare and county are assigned, since the request reads them.
		this.requestJson = buildRequestJson();
	}

	private JSONObject buildRequestJson()
	{
		JSONObject requestJson = new JSONObject();
		JSONObject baseJson = new JSONObject();
		JSONObject accJson = new JSONObject();
		// Stays empty, and is still sent, when no meter status is present.
		JSONObject meterJson = new JSONObject();
		try
		{
			// base의 내용 채우기
			baseJson.put("on_dt", DateFormats.formatDateTime(trip.getOnPoint().time));
			// Positions go out as x for longitude and y for latitude.
			baseJson.put("on_x", trip.getOnPoint().position.longitude);
			baseJson.put("on_y", trip.getOnPoint().position.latitude);
			baseJson.put("off_x", trip.getOffPoint().position.longitude);
			baseJson.put("off_y", trip.getOffPoint().position.latitude);
			baseJson.put("line_dist", trip.getLineDistance());
			baseJson.put("gpsInterval", GlobalState.maxBatchSize);
			// acc의 내용 채우기
			accJson.put("tm_start", DateFormats.formatDateTime(trip.getStartTime()));
			accJson.put("tm_end", DateFormats.formatDateTime(trip.getOffPoint().time));
			accJson.put("dist_start", trip.getStartDistance());
			accJson.put("dist", trip.getDistance());
			accJson.put("tm_disappear", trip.getDisappearTime());
			accJson.put("dist_disappear", trip.getDisappearDistance());

			// meterJson 內容
			if(GlobalState.bleStatus != null)
			{
				meterJson.put("fare", GlobalState.bleStatus.getFare());
				meterJson.put("distance", GlobalState.bleStatus.getDistance());
				meterJson.put("tm_start", DateFormats.formatDateTime(
					GlobalState.bleStatus.getStartDate().getTime()));
				meterJson.put("tm_end", DateFormats.formatDateTime(
					GlobalState.bleStatus.getEndDate().getTime()));
				// Uses integer division by 1000, so for example a difference of 90500 gives 90.
				meterJson.put("duration", (GlobalState.bleStatus.getEndMillis() - GlobalState
						.bleStatus.getStartMillis()) / 1000L);
				meterJson.put("toll_fare", GlobalState.bleStatus.getTollFare());
				meterJson.put("stop_duration", GlobalState.bleStatus.getStopDuration());
			}

			requestJson.put("base", baseJson);
			requestJson.put("acc", accJson);
			requestJson.put("meter", meterJson);

			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("old_fare", oldFare);
			requestJson.put("county", county);
			requestJson.put("appVer", "1.11.52");
			requestJson.put("appCode", 1115213);
			requestJson.put("appId", "YOUR_APP_ID");
			requestJson.put("os_type", "android");
			requestJson.put("open_target", "");

			requestJson.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
			requestJson.put("virtualAppId", GlobalState.virtualAppId);
			requestJson.put("wid", GlobalState.activeWorkId);

		}
		catch(JSONException e)
		{
		}

		// A JSONException is swallowed, so the request may carry only the keys put before it.
		return requestJson;
	}

	private MeterFareResult parseResult(final JSONObject responseJson)
	{
		return new MeterFareResult(responseJson);
	}

	@Override
	protected void doInBackground()
	{
		OkHttpClient client = HttpUtils.getClient();
		RequestBody body = RequestBody.create(
			MediaType.parse("application/json"), requestJson.toString());
		Request request = HttpUtils.buildJsonPutRequest(METER_FARE_CHECK_URL, body);

		// Stays an empty object until a reply parses. If the call or the parse fails, the catch
		// below builds its result from this empty object, which gives status 0 and an empty alert
		// message.
		JSONObject responseJson = new JSONObject();
		try
		{
			Response response = client.newCall(request).execute();
			String responseString = response.body().string();
			responseJson = new JSONObject(responseString);
			result = parseResult(responseJson);
		}
		catch(Exception e)
		{
			result = new MeterFareResult(responseJson);
		}

	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		// onFail is never called, so callers must check the result's status instead.
		if(this.listener != null)
			this.listener.onSuccess(result);
	}
}
