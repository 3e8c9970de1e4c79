/*
 * Removes the driver identified by mvpn from the group identified by brimeLor. It sends the same
 * JSON fields as the add request, but as a DELETE to the same endpoint. The constructor prepares
 * the URL and body, doInBackground stores the result in succeeded or errorMessage, and
 * onPostExecute passes it to the callback. The request step must finish before the reporting step
 * reads those fields.
 */
package app.brimelor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDriverTask extends BaseApiTask {

  private final String endpoint = "https://driverapi.example/api/v1/driverbookinggroup";
  private String requestUrl;
  private JSONObject body;
  private String brimeLor;
  private String mvpn;

  private boolean succeeded = false;
  private ArrayList items = new ArrayList();
  private String errorMessage = "";

  private AsyncTaskCallback listener;

  /**
   * GlobalState.driverMvpn and driverMid are captured into the body here, so later changes to them
   * do not affect this task.
   */
  public DeleteDriverTask(Context context, String brimeLor, String mvpn, AsyncTaskCallback listener) {
    super(context);
    this.brimeLor = brimeLor;
    this.mvpn = mvpn;
    this.listener = listener;

    requestUrl = buildUrl(endpoint);
    body = buildBody();
  }

  /**
   * If mvpn or brimeLor is null, org.json leaves that key out of the object instead of storing
   * null.
   */
  private JSONObject buildBody() {
    JSONObject object = new JSONObject();

    try {
      object.put("Mvpn", mvpn);
      object.put("BrimeLor", brimeLor);
      object.put("FromMvpn", GlobalState.driverMvpn);
      object.put("FromMid", GlobalState.driverMid);
      object.put("OsType", "android");
      object.put("VersionCode", 1115213);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return object;
  }

  /**
   * The group id is sent twice: once as the BrimeLor query parameter and once as a body field. For
   * example, "G7" becomes ?BrimeLor=G7.
   */
  private String buildUrl(String url) {
    String result;
    Uri.Builder builder = Uri.parse(url).buildUpon();

    builder.appendQueryParameter("BrimeLor", brimeLor);
    result = builder.toString();
    return result;
  }

  /**
   * The JSON body is passed to buildDeleteRequest together with the URL. As with adding, 200 means
   * success, 500 gives a fixed Chinese support message, and other statuses use the body's Message
   * field. Parse and network failures are converted by parserException.
   */
  @Override
  protected void doInBackground() {
    OkHttpClient client = HttpUtils.createClient(5000L);
    RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
    Request request = HttpUtils.buildDeleteRequest(requestUrl, postBody);
    Response response;

    try {
      response = client.newCall(request).execute();
      int code = response.code();
      if (code == 200) {
        succeeded = true;
      } else if (code == 500) {
        errorMessage = "目前無法刪除隊員，請聯繫客服";
      } else {
        errorMessage = new JSONObject(response.body().string()).getString("Message");
      }
      response.body().close();

    } catch (Exception e) {
      errorMessage = parserException(e);
    }
  }

  @Override
  protected void onPostExecute() {
    super.onPostExecute();

    // The callback sees either true or the error text, never both; a missing listener simply
    // discards the result.
    if (listener != null) {
      if (succeeded) {
        listener.onSuccess(true);
      } else {
        listener.onFail(errorMessage);
      }
    }
  }
}
