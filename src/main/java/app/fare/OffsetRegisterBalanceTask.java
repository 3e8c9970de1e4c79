/*
 * Sends the cap, calculator and meter amounts for a work id to the server. On an OK status the
 * reply is parsed into a RegisterBalance for the callback; any other status passes the server's
 * msg to onFail.
 */
package app.fare;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import org.json.JSONObject;

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

public class OffsetRegisterBalanceTask extends BaseApiTask
{
	/**
	 * Passed with the request to buildJsonRequestWithTag.
	 */
	private static final String TAG = "z5.f";
	private static String REGISTER_BALANCE_URL = "https://ccapi.fleet.example/ccapp/cgi/get.do/midOffsetRegisterBalance";
	private JSONObject requestJson;
	private AsyncTaskCallback listener;
	private boolean success = false;
	private RegisterBalance balance;
	private String errorMessage = "";
	private String wid;
	private int capAmount;
	private int calculatorAmount;
	private int meterAmount;

	public OffsetRegisterBalanceTask(
		final Context context,
		final String wid,
		final int capAmount,
		final int calculatorAmount,
		final int meterAmount,
		final AsyncTaskCallback listener)
	{
		super(context);
		this.listener = listener;
		this.wid = wid;
		this.capAmount = capAmount;
		this.calculatorAmount = calculatorAmount;
		this.meterAmount = meterAmount;
		// Runs last because the request reads the fields set above.
		this.requestJson = buildRequestJson();
	}

	private JSONObject buildRequestJson()
	{
		JSONObject requestJson = new JSONObject();
		try
		{
			requestJson.put("mid", GlobalState.driverMid);
			requestJson.put("cap_amt", capAmount);
			requestJson.put("calculator_amt", calculatorAmount);
			requestJson.put("meter_amt", meterAmount);
			requestJson.put("wid", wid);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return requestJson;
	}

	@Override
	protected void doInBackground()
	{
		OkHttpClient client = HttpUtils.getClient();

		try
		{
			RequestBody body = HttpUtils.toJsonBody(this.requestJson);
			Response response = client.newCall(
				HttpUtils.buildJsonRequestWithTag(REGISTER_BALANCE_URL, body, TAG)).execute();
			JSONObject responseJson = new JSONObject(response.body().string());
			String status = responseJson.optString("status");

			// Only the exact text OK counts as success. A missing status reads as empty text and
			// fails.
			if(status.equals("OK"))
			{
				balance = new RegisterBalance(responseJson);

				success = true;
			}
			else
			{
				errorMessage = responseJson.optString("msg");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Network, body and JSON failures are reported with the text from parserException.
			errorMessage = parserException(e);
		}
	}

	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		// Without a listener, the outcome is dropped.
		if(listener == null)
			return;
		if(this.success)
			listener.onSuccess(balance);
		else
			listener.onFail(errorMessage);
	}
}
