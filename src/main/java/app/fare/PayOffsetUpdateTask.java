package app.fare;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.x_2;
import M8.z_2;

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
		JSONObject upd_dataJson = new JSONObject();
		try
		{
			requestJson.put("work_id", GlobalState.mapTile);
			requestJson.put("mid", GlobalState.routeId);
			requestJson.put("appId", "YOUR_APP_ID");
			requestJson.put("os_type", "android");
			// offset and offsetName are always sent as empty strings.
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
			z_2 client = HttpUtils.getClient();
			C_2 body = C_2.d(
				x_2.f("application/json"), requestJson.toString());
			B_2 request = HttpUtils.buildJsonPutRequest(UPDATE_URL, body);

			D_2 response = client.F(request).e();
			String responseString = response.b().m();
			JSONObject responseJson = new JSONObject(responseString);
			// getString throws when status is missing. That exception, like any network error, is
			// rethrown unchecked instead of setting message.
			success = responseJson.getString("status").equals("OK");
			message = responseJson.optString("msg");
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		if(listener != null)
		{
			// No payload is passed on success.
			if(success)
				listener.onSuccess(null);
			else
				listener.onFail(message);
		}
	}
}
