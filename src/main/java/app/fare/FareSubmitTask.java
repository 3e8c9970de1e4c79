package app.fare;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;

import org.json.JSONObject;

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

/**
 * Sends a MeterFareCheckTask reply the driver chose to have checked at the team office (fare_status
 * ERR1) back to the server; the listener hears OK as success, anything else as the server's msg.
 */
public class FareSubmitTask extends BaseApiTask
{
	// A JSON PUT on the oneWeb cgi, beside midMeterFareChk.
	private static final String SUBMIT_URL = "https://oneapi.fleet.example/oneWeb/cgi/get.do/midMeterFareSubmit";
	private final JSONObject requestJson;
	private final AsyncTaskCallback listener;
	private boolean success = false;
	private String message = "";

	public FareSubmitTask(final Context context, final JSONObject requestJson, final AsyncTaskCallback listener)
	{
		super(context);
		this.requestJson = requestJson;
		this.listener = listener;
	}

	@Override
	protected void doInBackground()
	{
		try
		{
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
			Request request = HttpUtils.buildJsonPutRequest(SUBMIT_URL, body);
			Response response = HttpUtils.getClient().newCall(request).execute();
			JSONObject responseJson = new JSONObject(response.body().string());
			success = responseJson.optString("status").equals("OK");
			message = responseJson.optString("msg");
		}
		catch(Exception e)
		{
			message = parserException(e);
		}
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		if(listener != null)
		{
			if(success)
				listener.onSuccess(null);
			else
				listener.onFail(message);
		}
	}
}
