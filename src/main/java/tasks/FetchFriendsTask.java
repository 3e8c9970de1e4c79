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
        return rooms(post("querymyfriends", params));
    }

    /**
     * Posts the form to the chat server's path. Any status other than the number 1 is a failure,
     * and the server's msg becomes the exception text.
     */
    public static JsonObject post(String path, Map<String, String> params) {
        final HttpRequest request =
                new HttpRequest("https://friends.example/openfire/" + path)
                        .post(params);
        final JsonObject response = new Gson().fromJson(request.getResponseBody(), JsonObject.class);
        if (response.get("status").getAsInt() != 1) {
            throw new RuntimeException(response.get("msg").getAsString());
        }
        return response;
    }

    static ArrayList rooms(JsonObject response) {
        return new Gson().fromJson(response.getAsJsonArray("userList"),
                new TypeToken<ArrayList<Room>>() {}.getType());
    }

    /**
     * One page of a room's list: pageSize entries from offset.
     */
    static ArrayList roomPage(String path, Room room, int offset, int pageSize) {
        final Map<String, String> params = new HashMap<>(4);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        params.put("offset", String.valueOf(offset));
        params.put("pageSize", String.valueOf(pageSize));
        return rooms(post(path, params));
    }
}
