/*
 * Adds the driver identified by mvpn to the group identified by brimeLor by POSTing a JSON body to
 * the booking-group endpoint. The constructor builds the URL and body, doInBackground sends the
 * request and records the outcome in succeeded and errorMessage, and onPostExecute hands that
 * outcome to the callback. Those two fields are the only state shared between the steps, so
 * reporting must come after the request has run.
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

public class AddDriverTask extends BaseApiTask {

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
   * The URL and body are both built here, so GlobalState's driver fields are read when the task is
   * constructed, not when the request is sent.
   */
  public AddDriverTask(Context context, String brimeLor, String mvpn, AsyncTaskCallback listener) {
    super(context);
    this.brimeLor = brimeLor;
    this.mvpn = mvpn;
    this.listener = listener;

    requestUrl = buildUrl(endpoint);
    body = buildBody();
  }

  /**
   * A null mvpn or brimeLor makes org.json omit that key rather than send null.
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
   * For brimeLor "G7" this yields the endpoint followed by ?BrimeLor=G7, with Uri.Builder
   * percent-encoding the value.
   */
  private String buildUrl(String url) {
    String result;
    Uri.Builder builder = Uri.parse(url).buildUpon();

    builder.appendQueryParameter("BrimeLor", brimeLor);
    result = builder.toString();
    return result;
  }

  /**
   * Only status 200 counts as success. Status 500 gets a fixed Chinese message asking the user to
   * contact support. Any other status takes the server's Message field. A reply that is not JSON
   * or lacks Message, and any network error, falls into the catch and becomes text through
   * parserException.
   */
  @Override
  protected void doInBackground() {
    OkHttpClient client = HttpUtils.createClient(5000L);
    RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
    Request request = HttpUtils.buildJsonPostRequest(requestUrl, postBody);
    Response response;

    try {
      response = client.newCall(request).execute();
      int code = response.code();
      if (code == 200) {
        succeeded = true;
      } else if (code == 500) {
        errorMessage = "目前無法新增隊員，請聯繫客服";
      } else {
        errorMessage = new JSONObject(response.body().string()).getString("Message");
      }
      response.close();

    } catch (Exception e) {
      errorMessage = parserException(e);
    }
  }

  @Override
  protected void onPostExecute() {
    super.onPostExecute();

    // Without a listener the outcome is dropped. On success the callback only receives true, not
    // any server data.
    if (listener != null) {
      if (succeeded) {
        listener.onSuccess(true);
      } else {
        listener.onFail(errorMessage);
      }
    }
  }
}
