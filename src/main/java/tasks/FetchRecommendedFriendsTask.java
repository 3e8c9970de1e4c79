package tasks;

import app.net.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.state.GlobalState;
import chat2.Room;
import com.google.gson.reflect.TypeToken;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.Collections;

public class FetchRecommendedFriendsTask extends ResultTask {
    public FetchRecommendedFriendsTask(ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public ArrayList run() {
        final Gson gson = new Gson();
        // The payload is sent as one JSON string in a form field named "json", not as separate
        // fields.
        final JsonObject payload = new JsonObject();
        payload.addProperty("os_type", "android");
        payload.addProperty("appId", "YOUR_APP_ID");
        payload.addProperty("mid", GlobalState.driverMid);

        final HttpRequest request =
                new HttpRequest("https://broker.example/ccMqtt/cgi.py36/get.do/midGetRecommendFriend")
                        .post(Collections.singletonMap("json", payload.toString()));
        final JsonObject response = gson.fromJson(request.getResponseBody(), JsonObject.class);
        // Unlike the friends query, this status is the string "OK"; anything else throws with the
        // server's msg.
        if (!"OK".equals(response.get("status").getAsString())) {
            throw new RuntimeException(response.get("msg").getAsString());
        }
        return gson.fromJson(response.getAsJsonArray("userList"),
                new TypeToken<ArrayList<Room>>() {}.getType());
    }
}
