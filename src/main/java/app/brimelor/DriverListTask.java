/*
 * Fetches the mvpn list of one group with a GET that carries BrimeLor as a query parameter.
 * doInBackground parses DriverInformationList into drivers or sets errorMessage. onPostExecute
 * then reports the list or the error. Success is decided by errorMessage still being empty.
 */
package app.brimelor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.net2.HttpUtils;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListTask extends BaseApiTask {

  private final String endpoint = "https://driverapi.example/api/v1/driverbookinggroup/getmidlist";
  private String requestUrl;
  private String brimeLor;

  private ArrayList drivers = new ArrayList();
  private String errorMessage = "";
  private AsyncTaskCallback listener;

  /**
   * The URL is fixed here, so brimeLor must be set before construction; it is not read later.
   */
  public DriverListTask(Context context, String brimeLor, AsyncTaskCallback listener) {
    super(context);
    this.brimeLor = brimeLor;
    this.listener = listener;
    requestUrl = buildUrl(endpoint);
  }

  private String buildUrl(String url) {
    String result = "";
    Uri.Builder builder = Uri.parse(url).buildUpon();

    builder.appendQueryParameter("BrimeLor", brimeLor);
    result = builder.toString();
    return result;
  }

  /**
   * Each entry must have an Mvpn key, or getString throws. Only the Mvpn string is kept, in server
   * order, and every other field of the entry is ignored.
   */
  private ArrayList parseMvpns(JSONArray array) throws JSONException {
    ArrayList items = new ArrayList();

    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      String mvpn = object.getString("Mvpn");

      items.add(mvpn);
    }

    return items;
  }

  /**
   * Status 200 expects a JSON object with a DriverInformationList array. Status 500 sets a fixed
   * Chinese support message. Any other status reads the body's Message field. Any exception,
   * including a missing key, goes through parserException.
   */
  @Override
  protected void doInBackground() {
    OkHttpClient client = HttpUtils.createClient(5000L);
    Request request = HttpUtils.buildGetRequest(requestUrl);
    Response response;

    try {
      response = client.newCall(request).execute();

      int code = response.code();
      if (code == 200) {
        JSONArray array = new JSONObject(response.body().string()).getJSONArray("DriverInformationList");
        ArrayList items = parseMvpns(array);

        // The entries are copied into drivers only after the whole array has parsed. If one bad
        // entry throws, the result stays empty instead of partial.
        drivers.addAll(items);
      } else if (code == 500) {
        response.close();
        errorMessage = "目前無法取得資料，請聯繫客服";
      } else {
        errorMessage = new JSONObject(response.body().string()).getString("Message");
      }

    } catch (Exception e) {
      errorMessage = parserException(e);
    }
  }

  @Override
  protected void onPostExecute() {
    super.onPostExecute();

    if (listener != null) {
      // An empty errorMessage is taken as success, and the callback then receives the drivers
      // list; an empty group yields an empty list.
      if (errorMessage.length() == 0) {
        listener.onSuccess(drivers);
      } else {
        listener.onFail(errorMessage);
      }
    }
  }
}
