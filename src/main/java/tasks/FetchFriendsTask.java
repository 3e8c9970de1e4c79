package tasks;

import app.net.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.state.GlobalState;
import chat2.Room;
import com.google.gson.reflect.TypeToken;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FetchFriendsTask extends ResultTask {
    public FetchFriendsTask(ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public ArrayList run() {
        // The only request parameter is the API key, read when run is called.
        final Map<String, String> params = new HashMap<>(1);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());

        final HttpRequest request =
                new HttpRequest("https://friends.example/openfire/querymyfriends")
                        .post(params);
        final Gson gson = new Gson();
        final JsonObject response = gson.fromJson(request.getResponseBody(), JsonObject.class);
        // Any status other than the number 1 is a failure, and the server's msg becomes the
        // exception text.
        if (response.get("status").getAsInt() != 1) {
            throw new RuntimeException(response.get("msg").getAsString());
        }
        return gson.fromJson(response.getAsJsonArray("userList"),
                new TypeToken<ArrayList<Room>>() {}.getType());
    }
}
