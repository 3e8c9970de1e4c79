package tasks;

import app.net.HttpRequest;
import app.param.Gson;
import app.param.JsonResponse;
import app.state.GlobalState;
import reflect.TypeToken;
import util.MapBuilder;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

public class FetchRecommendedFriendsTask extends ResultTask {
    public FetchRecommendedFriendsTask(ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public ArrayList run() {
        final Gson gson = new Gson();
        // The payload is sent as one JSON string in a form field named "json", not as separate
        // fields.
        final JsonResponse payload = new JsonResponse();
        payload.put("os_type", "android");
        payload.put("appId", "YOUR_APP_ID");
        payload.put("mid", GlobalState.routeId);

        final HttpRequest request =
                new HttpRequest("https://broker.example/ccMqtt/cgi.py36/get.do/midGetRecommendFriend")
                        .post(MapBuilder.withCapacity(1).put("json", payload.toString()).build());
        final JsonResponse response = gson.fromJson(request.getResponseBody(), JsonResponse.class);
        // Unlike the friends query, this status is the string "OK"; anything else throws with the
        // server's msg.
        if (!"OK".equals(response.get("status").asString())) {
            throw new RuntimeException(response.get("msg").asString());
        }
        return gson.fromJson(response.getArray("userList"),
                new TypeToken() {}.getType());
    }
}
