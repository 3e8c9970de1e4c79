/*
 * Builds a "generator" payment item from JSON and runs its payment. executePay picks a flow by
 * execType: "polling" first runs PaymentTask, then passes its string result to requestPay, which
 * queries pollUrl through QrStatusTask and asks again each time the status is waiting. Any other
 * execType hands the whole payment to ThirdPayTask. Either way the caller hears back only through
 * the callback given to executePay.
 */
package app.pay.model;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import app.payment.PaymentTask;
import app.payment.QrResult;
import app.payment.QrStatusTask;
import app.payment.ThirdPayTask;

public class GeneratorItem
	extends ItemBase implements Serializable {
	/**
	 * Stays null when the JSON has no "Array" entry; otherwise holds each element read as an int.
	 */
	public int[]	array;
	public String	apiQrGen;
	public String	descAlert;
	public String	descEnter;
	public String	descShow;
	public String	descShowEn;
	public String	enter;
	public String	execType;
	public String	iconUrl;
	public String	longWaitMsg;
	public int		max;
	public String	name;
	public String	payShowRedDown;
	public String	payShowRedUp;
	public int		payLock				= 0;
	public String	pollUrl;
	public String	sourceId;
	public String	titleAlert;
	public String	titleEnter;
	public String	titleShow;

	public GeneratorItem(JSONObject jsonObject)
		throws JSONException {
		itemType = "generator";
		itemId = jsonObject.getString("Id");
		name = jsonObject.getString("Name");
		// Reads the same "Id" value as itemId; it is sent as the source id with each payment
		// request.
		sourceId = jsonObject.getString("Id");
		titleEnter = jsonObject.optString("TitleEnter");// 可能為空
		descEnter = jsonObject.optString("DescEnter");// 可能為空
		titleAlert = jsonObject.optString("TitleAlert");
		descAlert = jsonObject.optString("DescAlert");
		titleShow = jsonObject.optString("TitleShow");
		descShow = jsonObject.optString("DescShow");
		descShowEn = jsonObject.optString("DescShowEn", "");
		payShowRedUp = jsonObject.optString("PayShowRedUp");
		payShowRedDown = jsonObject.optString("PayShowRedDown");
		longWaitMsg = jsonObject.optString("LongWaitMsg");
		apiQrGen = jsonObject.getString("ApiQrGen");
		iconUrl = jsonObject.optString("IconUrl");
		// Both default to "", so the equals check in executePay never sees null; an empty execType
		// takes the third-party path.
		pollUrl = jsonObject.optString("pollUrl", "");
		execType = jsonObject.optString("execType", "");
		enter = jsonObject.optString("Enter");
		payLock = jsonObject.optInt("PayLock");
		max = jsonObject.optInt("Max");

		JSONArray arrJSON = jsonObject.optJSONArray("Array");
		if (arrJSON != null) {
			array = new int[arrJSON.length()];
			for (int i = 0; i < arrJSON.length(); i++)
				array[i] = arrJSON.getInt(i);
		}
	}

	public void executePay(final Context context, final int amount, HashMap hashMap, final AsyncTaskCallback callback) {

		// Only the exact value "polling" selects the two-step flow; the amount goes out as its
		// decimal string, e.g. 500 becomes "500".
		if (execType.equals("polling"))
			new PaymentTask(context, apiQrGen, String.valueOf(amount), sourceId, new AsyncTaskCallback<String>() {
				@Override
				public void onSuccess(String result) {
					retryRequest(GeneratorItem.this, context, result, callback);
				}

				@Override
				public void onFail(String message) {
					if (callback != null) {
						callback.onFail(message);
					}
				}
			}, hashMap).execute();
		else
			new ThirdPayTask(context, apiQrGen, String.valueOf(amount), sourceId, callback, hashMap).execute();


	}

	/**
	 * Both the first step and each waiting result restart polling through this one static path.
	 */
	static void retryRequest(GeneratorItem generatorItem, Context context, String sourceId, AsyncTaskCallback callback) {
		generatorItem.requestPay(context, sourceId, callback);
	}

	private void requestPay(final Context context, String sourceId, final AsyncTaskCallback callback) {

		new QrStatusTask(context, pollUrl, sourceId, new AsyncTaskCallback<QrResult>() {

			@Override
			public void onSuccess(QrResult qrResult) {

				// Success delivers the QR code string; waiting repeats the query with this
				// result's wallet id, so the chain runs until success, another status or a task
				// failure. Any other status fails with a fixed message saying the backend could
				// not get the data.
				if (qrResult.isSuccess()) {
					callback.onSuccess(qrResult.getQrCode());

				} else if (qrResult.isWaiting()) {
					GeneratorItem.retryRequest(GeneratorItem.this, context, qrResult.getWalletId(), callback);
				} else {
					callback.onFail("後台無法取得資料");
				}

			}

			@Override
			public void onFail(String message) {
				callback.onFail(message);
			}
		}).execute();
	}
}
