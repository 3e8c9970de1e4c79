/*
 * Dispatches chat traffic: it parses incoming MQTT chat, command and spot payloads, stores them
 * through ChatDatabase or ChatStore, publishes outgoing messages, and passes the results to
 * registered ChatEventListener objects. Each database use opens a new ChatDatabase, does its work
 * and closes it again. Listeners hear received messages through onItemAdded, locally sent messages
 * through onItemChanged, and status or visibility changes through onItemRemoved. A LiveData value
 * sums up the chat rooms as invisible, normal or new. Incoming text also goes through ML Kit
 * language identification.
 */
package com.zalsalix.onedrv.onedrive.chatting.utils;

import chat.ChatEventListener;
import chat.ChatUtils;
import chat.MqttManager;
import chat.store.ChatDatabase;
import chat.store.ChatStore;

import app.state.GlobalState;

import api.AnswerRequest;
import api.RingRequest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;
import com.zalsalix.onedrv.onedrive.chatting.item.SpotMessage;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

// 接收/發送
public class ChatManager {

    private static final String TAG = ChatManager.class.getSimpleName();

    public static final int CHAT_ICON_STATE_INVISIBLE = 0;
    public static final int CHAT_ICON_STATE_SHOW_NORMAL = 1;
    public static final int CHAT_ICON_STATE_SHOW_NEW = 2;

    private static ChatManager sInstance = null;
    private static LanguageIdentifier languageIdentifier = null;

    /**
     * Listeners are notified in registration order. Adding the same listener twice makes it hear
     * each event twice, and removeCallbacks drops only one entry.
     */
    private final ArrayList<ChatEventListener> chatManagerCallbacks = new ArrayList<>();
    /**
     * Holds one of the three CHAT_ICON_STATE values and starts invisible. It is always set with
     * postValue, so it can be updated from background threads.
     */
    private final MutableLiveData chatIconState = new MutableLiveData(CHAT_ICON_STATE_INVISIBLE);

    /**
     * The language identifier is static and is created only by the first instance, so all
     * instances share it.
     */
    public ChatManager() {
        if (languageIdentifier == null) {
            languageIdentifier = LanguageIdentification.getClient();
        }
    }

    /**
     * Creates a single shared instance on the first call.
     */
    public static ChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatManager();
        }
        return sInstance;
    }

    public void addChatIconStateObserve(LifecycleOwner owner, Observer observer) {
        this.chatIconState.observe(owner, observer);
    }

    public void addChatManagerCallbacks(ChatEventListener chatManagerCallbacks) {
        this.chatManagerCallbacks.add(chatManagerCallbacks);
    }

    public void checkChatIconState() {
        boolean hasNew = false;
        ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
        cdb.open();
        ArrayList<ChatFileItem> chatRooms = cdb.getActiveRooms();
        cdb.close();

        // Having no active rooms hides the icon.
        if (chatRooms.isEmpty()) {
            this.chatIconState.postValue(
                    ChatManager.CHAT_ICON_STATE_INVISIBLE
            );
        }
        else {
            for (int i = 0; i < chatRooms.size(); i++){
                ChatFileItem item = chatRooms.get(i);
                // Any one room that is not done and has a non-empty owner makes the state
                // SHOW_NEW. For example, rooms A (done) and B (not done, owner set) give SHOW_NEW,
                // but if B had an empty owner the result would be SHOW_NORMAL.
                if (!hasNew && !item.isDone() && !item.getOwner().isEmpty()) {
                    hasNew = true;
                }
            }

            this.chatIconState.postValue(
                    hasNew ? ChatManager.CHAT_ICON_STATE_SHOW_NEW : ChatManager.CHAT_ICON_STATE_SHOW_NORMAL
            );
        }
    }

    public void clearExpireChatMsg() {
        ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
        cdb.open();
        cdb.deleteExpiredData();
        cdb.close();
    }

    /**
     * Only the MQTT info in GlobalState is cleared here; listeners and the icon state are kept.
     */
    public void finish() {
        GlobalState.setMqttInfo(null);
    }

    public MqttInfoItem getMqttInfoItem() {
        return GlobalState.getMqttInfo(MainApplication.Companion.getContext());
    }

    private boolean getAgentByTopic(String topic) {
        return topic.contains("agent");
    }

    /**
     * Returns the second '/'-separated segment when the first is "chat", so "chat/W1/x" gives
     * "W1". Any other prefix gives an empty string.
     */
    private String getWidByTopic(String topic) {
        String[] parts = topic.split("/");
        if (parts[0].equals("chat")) return parts[1];
        return "";
    }

    /**
     * A null wid counts as matching the active work id.
     */
    public boolean isCurrentCarWid(String wid) {
        if (wid != null) {
            return wid.equals(GlobalState.activeWorkId);
        }
        return true;
    }

    public void parseChatMessage(String topic, MqttMessage message) {
        if ((topic != null) && (message != null)) {
            String responseMsg = new String(message.getPayload());

            ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
            cdb.open();
            ChatFileItem item = cdb.getRoomBySubTopic(topic);
            // When the room has a local path set, that path replaces the room id parsed from the
            // topic and becomes the wid used for storage and for listeners.
            String wid = item.getLocalPath().isEmpty() ?
                    ChatUtils.getChatRoomId(topic) :
                    item.getLocalPath();
            String clientId = ChatUtils.getChatMessageId(topic);
            String username;
            // The username comes from the client id: "user" gives 乘客 and "agent" gives 客服. "user"
            // wins when both appear, and anything else gets an empty name.
            if (clientId.contains("user")) {
                username = "乘客";
            }
            else if (clientId.contains("agent")) {
                username = "客服";
            }
            else {
                username = "";
            }
            final ChatMessage msg = new ChatMessage(responseMsg, false);
            msg.setUsername(username);
            msg.setClientId(clientId);
            // The preview update, the room status change and the listener calls happen only when
            // saveMessage reports success. The database is closed in both branches before any
            // listener runs.
            if (cdb.saveMessage(wid, false, msg)) {
                cdb.updateLastMessage(
                        wid,
                        false,
                        msg.getContent(),
                        System.currentTimeMillis(),
                        false
                );
                if (item.getType() == 5) {
                    cdb.updateRoomStatus(wid, false, 6);
                }
                cdb.close();

                // 用來更新聊天訊息
                this.receiveMsg(wid, false, msg);
                this.checkChatIconState();
            }
            else {
                cdb.close();
            }
            // Language detection runs for every text message, even when saving failed. It runs
            // asynchronously and its failures are ignored, so the message stays visible if
            // detection errors.
            if (msg.isText()) {
                languageIdentifier.identifyLanguage(msg.getContent())
                        .addOnSuccessListener(language -> this.saveTranslatedMessage(wid, false, msg, language)).addOnFailureListener(l->{});
            }
        }
    }

    /**
     * Dispatches on the "cmd" field, ignoring a missing or unknown command. A payload that is not
     * valid JSON throws JSONException to the caller.
     */
    public void parseCmdMessage(String topic, MqttMessage message) throws JSONException {
        if ((topic != null) && (message != null)) {
            String responseMsg = new String(message.getPayload());
            JSONObject packet = new JSONObject(responseMsg);
            switch (packet.optString("cmd", "")) {
                case "msg_deliver":
                    parserMsgDeliver(packet);
                    break;
                case "msg_read":
                    parserMsgRead(packet);
                    break;
                case "close":
                    parserClose(packet);
                    break;
            }
        }
    }

    public void parseSpotMessage(String topic, MqttMessage message) throws JSONException {
        if ((topic != null) && (message != null)) {
            // The topic is read as prefix/wid/direction, and topics with fewer than three segments
            // are dropped without notice.
            String[] topics = topic.split("/");
            if (topics.length >= 3) {
                String wid = topics[1];
                String direction = topics[2];
                String payloadString = new String(message.getPayload());
                JSONObject payload = new JSONObject(payloadString);
                JSONObject chat = payload.getJSONObject("chat");
                // Type stays -1 when the chat object has neither text nor file, which leaves the
                // stored SpotMessage with no content.
                int type = -1;
                String contentMsg = "";
                if (chat.has("text")) {
                    type = 0;
                    contentMsg = chat.getString("text");
                }
                else if (chat.has("file")) {
                    type = 1;
                    contentMsg = chat.getString("file");
                }
                // The expire time is the sender's time stamp plus a lifetime chosen by direction.
                // For time stamp 1000, an "up" message expires at 86,401,000 and any other
                // direction at 72,001,000.
                long lifetime = 0;
                if (direction.equals("up")) {
                    lifetime = 24 * 60 * 60 * 1000; // 24hours
                }
                else {
                    lifetime = 20 * 60 * 60 * 1000; // 20hours
                }
                // getString and getLong throw JSONException when a field is missing, so the
                // message is then neither stored nor posted.
                String userName = payload.getString("username");
                String clientId = payload.getString("client_id");
                String msgId = payload.getString("msg_id");
                long timeStamp = payload.getLong("time_stamp");
                SpotMessage spot = new SpotMessage(topic, wid, clientId, userName, msgId, type, contentMsg, timeStamp, timeStamp + lifetime);
                // The message is stored first and then posted on the default EventBus, so
                // subscribers get a message that is already in ChatStore.
                ChatStore.getInstance(MainApplication.Companion.getContext()).addMessage(spot);
                org.greenrobot.eventbus.EventBus.getDefault().post(spot);
            }
        }
    }

    /**
     * Deletes the non-shared room named by "old_wid". If that field is missing, the error is
     * logged and nothing is deleted.
     */
    public void parserClose(JSONObject packet) {
        try {
            String wid = packet.getString("old_wid");
            ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
            cdb.open();
            cdb.deleteRoom(wid, false);
            cdb.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the id and topic of the delivered message under "to", and takes the wid from that
     * topic.
     */
    public void parserMsgDeliver(JSONObject packet) {
        try {
            JSONObject msgPacket = packet.getJSONObject("to");
            String msgId = msgPacket.getString("msg_id");
            String wid = this.getWidByTopic(msgPacket.getString("topic"));

            ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
            cdb.open();
            ChatMessage chatMsg = cdb.getMessage(wid, false, msgId);
            // Delivery is recorded only while the read count is 0, so a message with a nonzero
            // count is left as it is. Listeners still receive the message as re-read from the
            // database.
            if (chatMsg.getReadCount() == 0) {
                cdb.markMessageDelivered(wid, false, msgId);
            }
            this.updateMsg(wid, false, cdb.getMessage(wid, false, msgId));
            cdb.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks as read, for the reporting client, each sent message that this client has not yet
     * reacted to.
     */
    public void parserMsgRead(JSONObject packet) {
        try {
            String topic = packet.getString("topic");
            // optString gives an empty string when client_id is absent, and that empty string is
            // then used as the reader id.
            String reader = packet.optString("client_id");
            String wid = this.getWidByTopic(topic);

            ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
            cdb.open();
            ArrayList<ChatMessage> list = new ArrayList<>();
            ArrayList<ChatMessage> messages = cdb.getSentMessages(wid, false);
            for (ChatMessage msg : messages) {
                if (!msg.hasReaction(reader)) {
                    msg.addReaction(reader);
                    msg.setReadCount(2);
                    list.add(msg);
                    this.updateMsg(wid, false, msg);
                }
            }
            // Listeners are told before this batch write, and only the messages that just gained a
            // reaction are written.
            cdb.markMessagesRead(wid, false, list);
            cdb.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void publishFileMsg(String wid, boolean isShare, String filePath) {
        this.publishMsg(wid, isShare, 1, filePath);
    }

    public void publishTextMsg(String wid, boolean isShare, String text) {
        this.publishMsg(wid, isShare, 0, text);
    }

    /**
     * Saves the outgoing message and the room preview locally, tells listeners through
     * onItemChanged, then publishes to each topic in the room's comma-separated remote id.
     * Delivery is recorded later in the success callback.
     */
    public void publishMsg(String wid, boolean isShare, int msgType, String msgContent) {
        ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
        cdb.open();
        ChatFileItem item = cdb.getRoom(wid, isShare);
        long timeStamp = System.currentTimeMillis();
        // The client id is "mid." followed by the driver mid. The message id is generated before
        // both saving and publishing.
        final ChatMessage msg = new ChatMessage(msgType, msgContent, GlobalState.accountName, "mid." + GlobalState.driverMid, "", System.currentTimeMillis());
        msg.generateMsgId();
        msg.setMine(true);
        cdb.saveMessage(wid, isShare, msg);
        // Non-text messages show the fixed preview 傳送圖片 instead of their file path.
        cdb.updateLastMessage(wid, isShare, msgType == 0 ? msgContent : "傳送圖片", timeStamp, true);
        this.publishNewMsg(wid, isShare, msg);
        final String remoteId = item.getRemoteId();
        ArrayList<String> topicList = ChatUtils.splitCommaList(remoteId);
        MqttManager.getInstance().publishChat(topicList, msg, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Acts only when the token's user context is a String, which is taken as the
                // message id; any other context is ignored.
                Object userContext = asyncActionToken.getUserContext();
                if (userContext instanceof String) {
                    String msgId = (String) userContext;
                    ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
                    cdb.open();
                    cdb.markMessageDelivered(wid, isShare, msgId);
                    cdb.close();

                    // 用來更新送出小圖示
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateAfterSend(cdb, wid, msgId);
                        }
                    });
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                // A failed publish is only logged, and the message stays saved locally without a
                // delivered mark.
                Log.d("FAILED", "FAILED");
            }

            // Reopens the database instance that onSuccess already closed, reads the delivered
            // message and refreshes the icon state. Listeners are notified after the database is
            // closed.
            private void updateAfterSend(ChatDatabase cdb, String wid, String msgId) {
                cdb.open();
                ChatMessage msg = cdb.getMessage(wid, isShare, msgId);

                checkChatIconState();
                cdb.close();
                updateMsg(wid, isShare, msg);
            }
        });
        cdb.close();
    }

    private void publishNewMsg(String wid, boolean isShare, ChatMessage msg) {
        for (int i = 0; i < this.chatManagerCallbacks.size(); i++) {
            this.chatManagerCallbacks.get(i).onItemChanged(wid, isShare, msg);
        }
    }

    private void receiveMsg(String wid, boolean isShare, ChatMessage msg) {
        for (int i = 0; i < this.chatManagerCallbacks.size(); i++) {
            this.chatManagerCallbacks.get(i).onItemAdded(wid, isShare, msg);
        }
    }

    public void removeCallbacks(ChatEventListener chatCallbacks) {
        this.chatManagerCallbacks.remove(chatCallbacks);
    }

    /**
     * Sends an AnswerRequest for the room and the remote client. A JSONException while building it
     * goes to AnswerRequest.handleError instead of being thrown.
     */
    public void sendAnswerAPI(String wid, String remoteClientId) {
        Log.d(TAG, "sendAnswerAPI, wid=" + wid + ", from_client_id=" + remoteClientId);

        try {
            AnswerRequest answerRequest = new AnswerRequest(wid, remoteClientId, GlobalState.driverMid, null);
            answerRequest.execute();
        }
        catch (JSONException e) {
            AnswerRequest.handleError(e);
        }
    }

    // 非中文訊息標記後不顯示
    private void saveTranslatedMessage(String wid, boolean isShare, ChatMessage msg, String language) {
        // Any language code other than exactly "zh", including an undetermined result, is stored
        // as non-Chinese, and the hidden message is pushed to listeners.
        if (!language.equals("zh")) {
            ChatDatabase cdb = new ChatDatabase(MainApplication.Companion.getContext());
            cdb.open();
            cdb.updateMsgChinese(wid, isShare, msg.getMsgId(), false);
            cdb.close();

            msg.setVisible(false);
            this.updateMsg(wid, isShare, msg);
        }
    }

    /**
     * Sets SHOW_NORMAL directly without checking the rooms; a later checkChatIconState can
     * overwrite it.
     */
    public void setChatIconNormal() {
        this.chatIconState.postValue(CHAT_ICON_STATE_SHOW_NORMAL);
    }

    private void setupChatRingWithWid(String wid, boolean isShare) {
        Log.d("CHAT_DB", "Ring API execute. wid = " + wid);

        try {
            RingRequest ringRequest = new RingRequest(wid, isShare, GlobalState.driverMid, null);
            ringRequest.execute();
        }
        catch (JSONException e) {
            RingRequest.handleError(e);
        }
    }

    public void startChattingRoom(Activity activity, String wid, boolean isShare) {
        this.startChattingRoom((Context) activity, wid, isShare);
    }

    public void startChattingRoom(Context ctx, String wid, boolean isShare) {
        ChatDatabase cdb = new ChatDatabase(ctx);
        cdb.open();
        ChatFileItem item = cdb.getRoom(wid, isShare);
        cdb.close();
        // A ring request is sent only when the room has a non-empty URL and type 0. Otherwise
        // nothing happens beyond the database read.
        if (!item.getUrl().isEmpty()) {
            if (item.getType() == 0) {
                this.setupChatRingWithWid(wid, isShare);
            }
        }
    }

    /**
     * Status and visibility changes reach listeners through onItemRemoved, together with the
     * updated message.
     */
    private void updateMsg(String wid, boolean isShare, ChatMessage msg) {
        for (int i = 0; i < this.chatManagerCallbacks.size(); i++) {
            this.chatManagerCallbacks.get(i).onItemRemoved(wid, isShare, msg);
        }
    }
}
