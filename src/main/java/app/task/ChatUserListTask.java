package app.task;

import android.content.Context;

import app.net.HttpGetRequest;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ready-made chat texts for this driver (mid); the listener gets them as a list of
 * strings, or the server's "msg" as the failure.
 */
public class ChatUserListTask extends ResultTask {
    // A GET with the driver's mid, like midRecAudioListGet (RecAudioListTask); the reply's "status", "list" and "msg" are read.
    private static final String URL = "https://api.dispatch.example/oneWeb/cgi/get.do/midChatUserListGet";

    public ChatUserListTask(Context context, ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public Object run() throws JSONException {
        HttpGetRequest request = new HttpGetRequest(URL);
        request.addParam("mid", GlobalState.driverMid);
        String response;
        try {
            response = request.execute();
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        JSONObject json = new JSONObject(response);
        if (!json.optString("status").equals("OK")) {
            throw new JSONException(json.optString("msg"));
        }
        JSONArray list = json.optJSONArray("list");
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            texts.add(list.getString(i));
        }
        return texts;
    }
}
