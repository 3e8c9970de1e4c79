package network;

import android.content.Context;
import android.net.Uri;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start-up network check, which fetches the driver's MQTT settings: the answer is kept whole in
 * the "mqtt_vars" preference and as GlobalState's item, which MqttManager and the chat tasks read
 * once the main screen opens.
 */
public class ResponseCollector {
    // A ccMqtt cgi GET like midGetRecommendFriend: the driver's mid in a "json" query parameter.
    private static final String MQTT_INFO_URL = "https://mqtt.dispatch.example/ccMqtt/cgi.py36/get.do/midGetMqttInfo";

    public Request build() {
        JSONObject json = new JSONObject();
        try {
            json.put("os_type", "android");
            json.put("mid", GlobalState.driverMid);
        } catch (JSONException e) {
            // put with a string key and value does not throw
        }
        return HttpUtils.buildGetRequest(Uri.parse(MQTT_INFO_URL).buildUpon()
                .appendQueryParameter("json", json.toString()).toString());
    }

    public void store(Context context, Response response) {
        try {
            if (response.isSuccessful()) {
                String answer = response.body().string();
                PrefsHelper.writeString(context, PrefsHelper.mqttVarsPrefs, "mqtt_vars", answer);
                GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo(answer));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
    }
}
