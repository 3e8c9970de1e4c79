/*
 * Fetches a score message for the current fleet and car from a GET endpoint and passes it to a
 * listener. doInBackground adds fleetid, carno and appid query parameters, sends the request
 * through HttpUtils' client and parses the whole reply into a ScoreMessage. onPostExecute notifies
 * the listener only when that message exists. Any failure therefore ends with a logged error and
 * no callback.
 */
package app.score;

import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

import app.net2.HttpUtils;

import logging.Logger2;

public class DriverScoreTask extends BaseApiTask {
	
	private ScoreMessage message = null;
	private AsyncTaskCallback listener = null;

	public DriverScoreTask(Context context, AsyncTaskCallback listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void doInBackground() {
		String url = "https://sub.api.fleet.example/drv_score/cgi/get.do/getDrvScoreMessage";
		try {
			Uri.Builder builder = Uri.parse(url).buildUpon();
					
			builder.appendQueryParameter("fleetid", GlobalState.fleetId);
			builder.appendQueryParameter("carno", GlobalState.carNo);
			builder.appendQueryParameter("appid", "YOUR_APP_ID");

			String requestUrl = builder.build().toString();

			String reponseString = HttpUtils.getClient()
					.newCall(HttpUtils.buildGetRequest(requestUrl))
					.execute()
					.body().string();

			JSONObject reponseJson = new JSONObject(reponseString);
			message = new ScoreMessage(reponseJson);

		} catch (Exception e) {
			e.printStackTrace();
			Logger2.logRequestError(url, e);
		}
	}

	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		if (listener != null && message != null) {
			listener.onSuccess(message);
		}
	}

}
