package tasks;

import app.net.HttpRequest;
import app.param.Gson;
import app.param.JsonResponse;
import app.state.GlobalState;
import reflect.TypeToken;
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
        final JsonResponse response = gson.fromJson(request.getResponseBody(), JsonResponse.class);
        // Any status other than the number 1 is a failure, and the server's msg becomes the
        // exception text.
        if (response.get("status").asInt() != 1) {
            throw new RuntimeException(response.get("msg").asString());
        }
        return gson.fromJson(response.getArray("userList"),
                new TypeToken() {}.getType());
    }
}
