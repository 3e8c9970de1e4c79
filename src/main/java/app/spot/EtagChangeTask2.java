package app.spot;

import M8.B_2;
import M8.C_2;
import M8.x_2;
import M8.z_2;

import app.state.GlobalState;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

public class EtagChangeTask2 extends AsyncTask<Void, Void, Boolean>
{
    String url = "https://spot.fleet-service.example/spotApi/cgi/get.do/midEtagChange";

    AsyncResultCallback listener;
    String requestLog;
    String responseBody;
    Exception error;

    public EtagChangeTask2(AsyncResultCallback listener)
    {
        this.listener = listener;
    }

    private JSONObject buildParams() throws JSONException
    {
        JSONObject params = new JSONObject();
        params.put("mid", GlobalState.routeId);
        params.put("appVer", "1.11.52");
        params.put("appCode", 1115213);
        params.put("appId", "178driver");
        params.put("os_type", "android");
        params.put("open_target", "");
        params.put("drv_role", GlobalState.pushToken);
        params.put("virtualOpenTarget", GlobalState.payMethod);
        params.put("virtualAppId", GlobalState.tokenPrefix);
        params.put("pin10", GlobalState.shiftId);
        params.put("mvpn", GlobalState.driverName);
        params.put("flag", "1");
        return params;
    }

    private String describeRequest(String url, String data)
    {
        return "url: " + url + "\n" + "body: " + data;
    }

    private boolean isStatusOk(String body) throws JSONException
    {
        JSONObject root = new JSONObject(body);
        String status = root.optString("status", "ERR");
        return status.equals("OK");
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        z_2 client = new z_2().D().b();
        try {
            x_2 MEDIA_TYPE_JSON = x_2.f("application/json");
            JSONObject params = buildParams();
            C_2 body = C_2.d(MEDIA_TYPE_JSON, params.toString());
            requestLog = describeRequest(url, params.toString());
            B_2 request = new B_2.a_2()
                    .o(url)
                    .i(body)
                    .a("Content-Type", "application/json")
                    .b();

            String bodyStr = client.F(request).e().b().m();
            responseBody = bodyStr;
            return isStatusOk(bodyStr);
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
            return false;
        }
    }



    @Override
    protected void onPostExecute(Boolean b)
    {
        super.onPostExecute(b);
        if (listener == null) return;
        if (b) {
            listener.onSuccess(true);
        } else {
            listener.onFailure(false, requestLog, responseBody, error);
        }
    }
}
