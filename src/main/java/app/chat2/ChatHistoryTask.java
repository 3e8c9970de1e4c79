/*
 * Fetches the chat history of one wid over HTTP on a background thread. Each entry of the
 * response's "data" array becomes a ChatMessage, and all of them are saved in ChatDatabase under
 * that wid. The request URL and the ownership check both use "mid." + GlobalState.driverMid. Any
 * failure during fetching or parsing becomes errorMessage through parserException.
 */
package app.chat2;

import okhttp3.Response;
import okhttp3.ResponseBody;

import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import chat.store.ChatDatabase;
import logging.Logger2;

public class ChatHistoryTask extends BaseApiTask {
    private final String historyUrl;
    /**
     * Filled in response order by doInBackground. Entries that parseMessage rejects are left out.
     */
    private ArrayList messages = new ArrayList();
    private String errorMessage;
    private final String widId;

    public ChatHistoryTask(Context context,
                           String widId) {
        super(context);
        // The URL is fixed at construction, so driverMid is read now, not when the task runs.
        Uri.Builder builder = Uri.parse("https://history.fleet-app.example/api/chatroom/v1/History").buildUpon();
        builder.appendQueryParameter("wid", widId);
        // The "mid." + driverMid form must match the comparison in parseMessage, or no message is
        // marked as mine.
        builder.appendQueryParameter("clientId", "mid." + GlobalState.driverMid);
        historyUrl = builder.toString();
        this.widId = widId;

    }

    /**
     * Opens a new ChatDatabase on each call and saves every message under widId, with false as the
     * second argument, before closing it.
     */
    private void storeMessages(Context context, String widId, ArrayList messages) {
        ChatDatabase db = new ChatDatabase(context);
        db.open();
        for (ChatMessage msg : (ArrayList<ChatMessage>) messages) {
            db.saveMessage(widId, false, msg);
        }
        db.close();
    }

    /**
     * Returns null on a JSONException, for example when "payload" or "clientid" is missing or the
     * payload string is not a JSON object. doInBackground skips null results.
     */
    private ChatMessage parseMessage(JSONObject item) {
        try {
            // The payload arrives as a JSON-encoded string inside the item, so it is parsed a
            // second time here.
            JSONObject payload = new JSONObject(item.getString("payload"));
            String clientId = item.getString("clientid");
            ChatMessage msg = new ChatMessage(payload, false);
            msg.setMine(clientId.equals("mid." + GlobalState.driverMid));

            return msg;
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return null;
    }

    @Override
    protected void doInBackground() {
        try {
            Response historyResponse = HttpUtils.getClient()
                    .newCall(HttpUtils.buildGetRequest(historyUrl))
                    .execute();
            ResponseBody historyBody = historyResponse.body();
            // With a null body nothing is parsed or stored, and errorMessage stays unset.
            if (historyBody != null) {
                JSONObject jsResult = new JSONObject(historyBody.string());
                JSONArray jsList = jsResult.optJSONArray("data");
                for (int i = 0; i < jsList.length(); i++) {
                    ChatMessage msg = parseMessage(jsList.optJSONObject(i));
                    if (msg != null) {
                        messages.add(msg);
                    }
                }

                // Reached only after the whole array has been parsed. An exception partway through
                // the loop means nothing from that response is stored.
                storeMessages(context, widId, messages);
            }
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        // Only defers to the base class. This task calls no callback of its own.
        super.onPostExecute();
    }
}
