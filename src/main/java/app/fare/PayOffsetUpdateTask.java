/*
 * Sends an update for the active work id that sets offset and offsetName to empty text. It tells
 * the callback whether the server answered status OK, and on failure passes msg or the exception
 * text.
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

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

public class PayOffsetUpdateTask extends BaseApiTask
{
	private static String UPDATE_URL = "https://ccwid.fleet.example/ccapp/cgi/get.do/widPayOffsetUpd";
	private JSONObject requestJson;
	private AsyncTaskCallback listener;
	private boolean success = false;
	private String message = "";

	public PayOffsetUpdateTask(final Context context, final AsyncTaskCallback listener)
	{
		super(context);
		this.listener = listener;
		buildRequestJson();
		requestJson = buildRequestJson();
	}
	private JSONObject buildRequestJson()
	{
		JSONObject requestJson = new JSONObject();
		// Holds the fields to change; both are sent as empty text.
		JSONObject upd_dataJson = new JSONObject();
		try
		{
			requestJson.put("work_id", GlobalState.activeWorkId);
			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("appId", "YOUR_APP_ID");
			requestJson.put("os_type", "android");
			upd_dataJson.put("offset", "");
			upd_dataJson.put("offsetName", "");
			requestJson.put("upd_data", upd_dataJson);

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
			RequestBody body = RequestBody.create(
				MediaType.parse("application/json"), requestJson.toString());
			Request request = HttpUtils.buildJsonPutRequest(UPDATE_URL, body);

			Response response = client.newCall(request).execute();
			String responseString = response.body().string();
			JSONObject responseJson = new JSONObject(responseString);
			// getString throws when status is missing. That exception, like any network error, is
			// caught below and its text is set as message.
			success = responseJson.getString("status").equals("OK");
			// msg is read only after status, so a reply without status keeps the exception text
			// instead.
			message = responseJson.optString("msg");
		}
		catch(Exception e)
		{
			success = false;
			// Covers network errors, a null body and unparsable JSON as well as a missing status.
			message = e.toString();
		}
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		if(listener != null)
		{
			// On success the callback gets null, because no reply data is passed on.
			if(success)
				listener.onSuccess(null);
			else
				listener.onFail(message);
		}
	}
}
