/*
 * Sends the driver's and device's identity as a JSON PUT to the site-lookup endpoint on a
 * background thread. When the reply's status is OK, it stores a DriverProfile built from the reply
 * in GlobalState, then reports success or failure to the callback. The two callbacks share the
 * succeeded and errorMsg fields: doInBackground sets them and onPostExecute reads them.
 */
package app.site;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.menuconfig.DriverProfile;
import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteLookupTask extends BaseApiTask {
  private AsyncTaskCallback callback;
  private JSONObject params;
  /**
   * Stays false unless the reply parsed and its status equals "OK", so a non-OK reply is reported
   * as a failure.
   */
  private boolean succeeded = false;
  /**
   * Set only from a caught exception.
   */
  private String errorMsg = "";
  public SiteLookupTask(Context ctx, AsyncTaskCallback callback) {
    super(ctx);
    this.callback = callback;
    // The body is built once, here, so any GlobalState value changed between construction and
    // execution is not sent.
    params = buildParameters();
  }
  private JSONObject buildParameters() {
    JSONObject params = new JSONObject();
    try {
      // The device id comes from the private DPH_VARS preferences; a missing UUID entry gives the
      // empty default.
      SharedPreferences dphVars = context.getSharedPreferences("DPH_VARS", Context.MODE_PRIVATE);
      String deviceID = dphVars.getString("UUID", "");
      params.put("mid", GlobalState.driverMid);
      params.put("appVer", "1.11.52");
      params.put("appCode", 1115213);
      params.put("open_target", "");
      params.put("appId", "YOUR_APP_ID");
      params.put("os_type", "android");
      params.put("drv_role", GlobalState.driverRole);
      params.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
      params.put("virtualAppId", GlobalState.virtualAppId);
      params.put("mvpn", GlobalState.driverMvpn);
      params.put("uuid", deviceID);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  @Override
  protected void doInBackground() {
    OkHttpClient client = HttpUtils.createClient(5000L);
    // The request body is the serialized params object sent as application/json.
    Request request = HttpUtils.buildJsonPutRequest(("https://ccapi.dispatch.example/ccapp/cgi/get.do/midToSiteGet"), RequestBody.create(MediaType.parse("application/json"), params.toString()));
    try {
      // execute blocks this background thread; I/O, JSON parse errors and a missing status key all
      // fall through to the catch.
      Response resp = client.newCall(request).execute();
      JSONObject json = new JSONObject(resp.body().string());
      if ( json.getString("status").equals("OK") ) {
        // The profile is stored before the flag is set, so if the DriverProfile constructor
        // throws, succeeded stays false and the exception becomes the error message.
        GlobalState.setDriverProfile(new DriverProfile(json));
        succeeded = true;
      }
    } catch (Exception ex) {
      // parserException, inherited from the base class, turns the exception into the text later
      // given to onFail.
      errorMsg = parserException(ex);
    }
  }
  @Override
  protected void onPostExecute() {
    super.onPostExecute();
    // A failure passes on errorMsg, which is empty when the status was not "OK".
    if (succeeded)
      callback.onSuccess(null);
    else
      callback.onFail(errorMsg);
  }
}
