/*
 * Loads the booking groups visible to the current driver. It issues a GET whose query is built
 * from GlobalState's driver mid, mvpn and fleet. Each GroupInformationList entry is turned into a
 * GroupInfo. doInBackground fills groups or sets errorMessage, and onPostExecute reports one or
 * the other to the callback, treating an empty errorMessage as success.
 */
package app.brimelor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListTask extends BaseApiTask {

  /**
   * This is a static base URL shared by every instance. The per-driver query is added in buildUrl.
   */
  private static String groupListUrl = "https://driverapi.example/api/v1/driverbookinggroup";
  private String requestUrl = "";
  private ArrayList groups = new ArrayList();
  private String errorMessage = "";

  private AsyncTaskCallback listener;

  /**
   * GlobalState must already hold the driver's mid, mvpn and fleet when the task is constructed,
   * since buildUrl reads them here.
   */
  public GroupListTask(Context context, AsyncTaskCallback listener) {
    super(context);
    this.listener = listener;
    requestUrl = buildUrl(groupListUrl);
  }

  /**
   * For Mid "m1", Mvpn "100" and Fleet "f2" the result is the base URL followed by
   * ?Mid=m1&Mvpn=100&Fleet=f2, with each value percent-encoded.
   */
  private String buildUrl(String url) {
    String result = "";
    Uri.Builder builder = Uri.parse(url).buildUpon();

    builder.appendQueryParameter("Mid", GlobalState.driverMid);
    builder.appendQueryParameter("Mvpn", GlobalState.driverMvpn);
    builder.appendQueryParameter("Fleet", GlobalState.fleetId);
    result = builder.toString();
    return result;
  }

  /**
   * Every entry must have BrimeLor, BrimeLorName and an integer Class. One bad entry throws
   * and aborts the whole list.
   */
  private ArrayList parseGroups(JSONArray array) throws JSONException {
    ArrayList items = new ArrayList();

    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      String id = object.getString("BrimeLor");
      String name = object.getString("BrimeLorName");
      int groupClass = object.getInt("Class");

      items.add(new GroupInfo(id, name, groupClass));
    }

    return items;
  }

  /**
   * Status 200 expects a GroupInformationList array inside a JSON object. Status 500 sets a fixed
   * Chinese support message. Other statuses use the body's Message field, and every exception is
   * converted by parserException.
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
        JSONArray array = new JSONObject(response.body().string()).getJSONArray("GroupInformationList");
        ArrayList items = parseGroups(array);

        // groups is filled only after parseGroups has returned, so a failed parse leaves it empty
        // rather than half-filled.
        groups.addAll(items);
      } else if (code == 500) {
        errorMessage = "目前無法取得資料，請聯繫客服";
        response.close();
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
      // On success the callback receives the GroupInfo list; a driver with no groups gets an empty
      // list, not a failure.
      if (errorMessage.length() == 0) {
        listener.onSuccess(groups);
      } else {
        listener.onFail(errorMessage);
      }
    }
  }
}
