package chat;

import app.analytics.CommandFactory;
import app.log.MessageDao;
import app.net2.JsonMessages;
import app.net2.PrefsHelper;
import app.post.PostMemberManager;
import app.post.PostStorage;
import model.ChatMessageData;
import app.postdata.ChatMessageWrapper;
import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import org.greenrobot.eventbus.EventBus;

import chat2.ChatMessage;
import chat2.Room;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.event.EventMessage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.api.SftpConnection;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;

import tasks.FetchFriendsTask;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton around MqttAndroidClient. The connected and active flags are static, so they are
 * shared by every instance ever created.
 */
public class MqttManager {
    private static final String TAG = "f";
    private ArrayList topics;
    private MqttConnectOptions connectOptions;
    private static boolean connected;
    private static boolean active;
    private MqttAndroidClient client = null;
    private ArrayList listeners;
    private static MqttManager instance = null;
    private MqttInfoItem infoItem;
    private Context context;

    MqttManager() {
        this.topics = new ArrayList();
        this.listeners = new ArrayList(2);

        init();
    }

    private void init() {
        Log.d(TAG, "startProcess");
        this.context = MainApplication.Companion.getContext();

        infoItem = ChatManager.getInstance().getMqttInfoItem();

        // Returns before setting active and creating the client. Unless an earlier instance left
        // active set, the next getInstance builds a fresh manager.
        if (infoItem == null || !infoItem.getStatus().equals("OK")) {
            return;
        }

        active = true;
        this.connectOptions = new MqttConnectOptions();
        int mode = infoItem.get_mode();
        // Mode 0 uses the plain tcp host and port. Any other mode uses the separate ssl host and
        // port.
        String serverURI = String.format(Locale.TAIWAN, "tcp://%s:%d", infoItem.get_host(), infoItem.get_port());
        String serverSSLURI = String.format(Locale.TAIWAN, "ssl://%s:%d", infoItem.get_ssl_host(), infoItem.get_ssl_port());
        String uri = mode == 0 ? serverURI : serverSSLURI;
        Log.d(TAG, "serverUri=" + uri);
        this.client = new MqttAndroidClient(context, uri, infoItem.get_client_id(), Ack.AUTO_ACK, null, false, 1000);

        this.client.setCallback(new MqttCallbackExtended() {
            public void connectComplete(boolean reconnect, String serverURI) {
                String status = reconnect ? "Reconnected to : " : "Connected to: ";
                // Sites and the chat list load only on the first connect. Automatic reconnects
                // rely on the subscriptions already made. Sites are also subscribed again in
                // ConnectListener.onSuccess.
                if(!reconnect) {
                    subscribeSites(context);
                    loadChatList();
                }

                Log.d(TAG, status + serverURI);
                // Observers learn the link state from MQTT_CONNECTION events: "1" means up and "0"
                // means down.
                EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "MQTT_CONNECTION", "1")));
                // Until this flag is set, subscribeTopicQos queues topics instead of subscribing.
                MqttManager.connected = true;
            }

            public void connectionLost(Throwable cause) {
                Log.d(TAG, "The Connection was lost.");
                EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "MQTT_CONNECTION", "0")));
                MqttManager.connected = false;
            }

            public void messageArrived(String topic, MqttMessage message) throws JSONException {
                Log.d(TAG, "mqtt_msg_arrived, topic=" + topic + ", msg=" + new String(message.getPayload()));

                if(topic == null) {
                    return;
                }

                // Routes by topic prefix. Anything that is not post/, cmd/ or spot/ is treated as
                // a chat message.
                if(topic.startsWith("post/")) {
                    Gson gson = new GsonBuilder().registerTypeAdapter(ChatMessage.class, new ChatMessage.ChatMessageAdapter()).create();
                    ChatMessage postMsg = gson.fromJson(new String(message.getPayload()), ChatMessage.class);
                    // The DAO is opened and closed per message, so the post is stored before any
                    // listener sees it.
                    MessageDao messageDao = new MessageDao(context).open();
                    messageDao.insertMessage(topic, postMsg);
                    messageDao.close();

                    // Listeners must not add or remove themselves inside onPostMessage, because
                    // this loop walks the live list.
                    for (Object listener : listeners) {
                        MessageListener ml = (MessageListener) listener;
                        ml.onPostMessage(topic, postMsg);
                    }
                } else if (topic.startsWith("cmd/")) {
                    ChatManager.getInstance().parseCmdMessage(topic, message);
                } else if (topic.startsWith("spot/")) {
                    ChatManager.getInstance().parseSpotMessage(topic, message);
                } else {
                    ChatManager.getInstance().parseChatMessage(topic, message);
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        String userName = GlobalState.accountName;
        String mid = GlobalState.driverMid;
        String password = infoItem.get_password();

        Log.d(TAG, "username=" + userName + ", mid=" + mid);

        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(false);
        connectOptions.setUserName(userName);
        // The info item's password must be non-null.
        connectOptions.setPassword(password.toCharArray());

        // In SSL mode the connect is deferred until the CA certificate has been downloaded and a
        // socket factory built.
        if (mode != 0) {
            loadCertificate();
        } else {
            connectAsync();
        }
    }

    public void addListener(MqttManager.MessageListener messageListener) {
        if (!this.listeners.contains(messageListener)) {
            this.listeners.add(messageListener);
        }

    }

    public void removeListener(MqttManager.MessageListener messageListener) {
        this.listeners.remove(messageListener);
    }

    /**
     * Topics wait here until a connect succeeds, then ConnectListener subscribes to all of them
     * and clears the list.
     */
    public void addTopic(String topic) {
        if (!this.topics.contains(topic)) {
            this.topics.add(topic);
        }

    }

    public void clearTopics() {
        this.topics.clear();
    }

    public void connectAsync() {
        if (this.client != null) {
            // Connecting is started on a new thread, off the caller's thread.
            new Thread(this::connectToServer).start();
        }
    }

    public void disconnect() {
        // Cleared first, so getInstance builds a new manager even if the teardown below throws.
        active = false;
        if (this.client != null) {
            try {
                if (this.client.isConnected()) {
                    this.client.disconnect();
                }

                // Close and resource unregistering happen even when the client was never
                // connected.
                this.client.close();
                this.client.unregisterResources();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    public void subscribeTopic(String topic) {
        Log.d("MQTT_LOG", "subscribe topic:" + topic);
        subscribeTopicQos(topic, 2);
    }

    public void subscribeTopicQos(String topic, int qos) {
        // While disconnected, only the topic name is queued. The requested qos is not kept, and
        // the flush in subscribeAll always uses qos 2.
        if (!isConnected()) {
            addTopic(topic);
            return;
        }

        // Null or empty topics are ignored silently once connected.
        if (topic != null && !topic.isEmpty() && this.client != null) {
            try {
                this.client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        EventBus.getDefault().post(CommandFactory.buildDebugStr("dbg", "ggs", "SubscribeTopicSuccess", "topic = " + topic));

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        EventBus.getDefault().post(CommandFactory.buildDebugStr("dbg", "ggs", "SubscribeTopicFailed", "topic = " + topic));
                    }
                });
            } catch (Exception e) {
                System.err.println("Exception whilst subscribing");
                e.printStackTrace();
            }

        }
    }

    public void subscribeAll(List<String> topics) {

        // Works on a copy, because subscribeTopicQos can append to the manager's topic list while
        // this loop runs.
        List<String> topicList = new ArrayList<>(topics);

        for (String topic: topicList
        ) {
            Log.d("MQTT_LOG", "subscribe topic:" + topic);
            subscribeTopicQos(topic, 2);
        }
    }

    public void subscribeSites(Context context) {
        try {
            // The "sites" preference is a JSON array of objects with a "site" field. The default
            // "[]" subscribes nothing.
            String sitesStr = PrefsHelper.readString(context, PrefsHelper.spotDataPrefs, "sites", "[]");

            JSONArray sites = new JSONArray(sitesStr);

            for (int i = 0; i < sites.length(); i++) {
                JSONObject site = sites.getJSONObject(i);
                String siteName = site.getString("site");

                // Each site gets an up and a down topic at qos 0.
                subscribeTopicQos("spot/" + siteName + "/up", 0);
                subscribeTopicQos("spot/" + siteName + "/down", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The client and msg must be non-null. There is no check here, so call this only after init
     * created the client.
     */
    public void publishToTopics(ArrayList<String> topicList, String msg, int qos) {
        for (String topic : topicList
        ) {
            Log.d(TAG, "mqtt_msg_publish_chat, topic=" + topic + "   msg=" + msg);

            MqttMessage message = new MqttMessage();
            message.setPayload(msg.getBytes());
            message.setQos(qos);
            this.client.publish(topic, message);
        }
    }

    public void publishChat(ArrayList<String> topicList, final com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage chatMsg, IMqttActionListener publishCallback) {
        for (String topic : topicList
        ) {
            if (topic != null && chatMsg != null && this.client != null) {
                Log.d(TAG, "mqtt_msg_publish_chat, topic=" + topic + "   msg=" + chatMsg.getText());

                try {
                    MqttMessage message = new MqttMessage();
                    message.setPayload(chatMsg.toJson().toString().getBytes());
                    message.setQos(2);
                    if (publishCallback == null) {
                        this.client.publish(topic, message);
                    } else {
                        // With a callback, the message id is passed as the user context of the
                        // publish token.
                        this.client.publish(topic, message, chatMsg.getMsgId(), publishCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void publishPost(String topic, ChatMessageData chatMsg, int qos) {

        if (this.client == null) {
            return;
        }

        Log.d(TAG, "mqtt_msg_publish_post, topic=" + topic);

        if (topic != null && chatMsg != null && this.client != null) {
            ChatMessageWrapper chatMessageWrapper = new ChatMessageWrapper(chatMsg);
            Gson gson = new Gson();
            infoItem = ChatManager.getInstance().getMqttInfoItem();

            if (infoItem != null) {
                String clientId = infoItem.get_client_id();
                if (clientId != null) {
                    chatMessageWrapper.setClientId(clientId);
                }
            }

            String json = gson.toJson(chatMessageWrapper);

            Log.d(TAG, "mqtt_msg_publish_post, json=" + json);
            MqttMessage message = new MqttMessage();
            message.setPayload(json.getBytes());
            message.setQos(qos);
            this.client.publish(topic, message);
        }
    }

    public void publishMsgRead(String targetTopic, String topic, String fromClientId, String msgId, long timeStamp) {
        if (this.client != null) {

            try {
                JSONObject readCmd = new JSONObject();
                readCmd.put("cmd", "msg_read");
                readCmd.put("topic", topic);
                readCmd.put("msg_id", msgId);
                readCmd.put("time_stamp", String.valueOf(timeStamp));
                readCmd.put("from_client_id", fromClientId);
                // This client is identified as "mid.<driverMid>", the same id used in the command
                // topic.
                readCmd.put("client_id", "mid." + GlobalState.driverMid);

                MqttMessage message = new MqttMessage();
                // Removes every backslash from the JSON text. This turns org.json's escaped "\/"
                // back into "/", but also strips backslashes inside values.
                message.setPayload(readCmd.toString().replaceAll("\\\\", "").getBytes());
                message.setQos(2);

                Log.d(TAG, "mqtt_msg_publish_chat, topic=" + targetTopic + "   msg=msg_read");
                this.client.publish(targetTopic, message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void subscribeMidCommand() {
        // The command topic is "cmd/mid.<driverMid>", which messageArrived routes to
        // parseCmdMessage.
        String cmdTopic = "cmd/mid." + GlobalState.driverMid;
        subscribeTopic(cmdTopic);
    }

    private void loadChatList() {
        FetchFriendsTask task = new FetchFriendsTask(new ResultTask.ResultListener<ArrayList>() {
            @Override
            public void onSuccess(ArrayList response) {
                handleList(response);
            }

            public void handleList(ArrayList response) {
                // Every entry must be a Room. The whole list is kept in pendingMessages
                // before subscribing.
                GlobalState.pendingMessages = response;
                for (Object object : response) {
                    Room room = (Room) object;
                    // Goes through getInstance, which builds a new manager if this one is no
                    // longer active.
                    MqttManager.getInstance().subscribeTopic("chat/" + room.getTopic() + "/" + room.getOther_client_id());
                }
            }

            @Override
            public void onFail(String message) {}
        });

        task.start();
    }

    private void loadCertificate() {
        Log.d(TAG, "getCertificate");
        new AsyncTask<Void, Integer, SSLSocketFactory>() {

            @Override
            protected SSLSocketFactory doInBackground(Void... voids) {
                return this.getSocketFactory();
            }

            private SSLSocketFactory getSocketFactory() {
                try {
                    String fileName = SftpConnection.downloadFile(context, infoItem.getSslCaHost(), infoItem.getSslCaPort(), infoItem.getSslCaUserName(), infoItem.getSslCaPassword(), infoItem.getSslCaFile());
                    Log.d(TAG, "fileName=" + fileName);
                    FileInputStream fis = new FileInputStream(new File(context.getFilesDir(), fileName));

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    Certificate ca = cf.generateCertificate(fis);
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    // The trust store holds only the downloaded CA, so the broker's certificate
                    // must chain to it.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

                    return sslContext.getSocketFactory();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure this returns null. onPostExecute still passes the null factory to
                    // setSocketFactory and connects.
                    return null;
                }
            }


            @Override
            protected void onPostExecute(SSLSocketFactory socketFactory) {
                connectOptions.setSocketFactory(socketFactory);
                connectAsync();
            }
        }.execute();
    }

    public static MqttManager getInstance() {
        // Rebuilds after disconnect or after an init that returned early.
        if (instance == null || !isActive()) {
            instance = new MqttManager();
        }

        return instance;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isActive() {
        return active;
    }

    private void connectToServer() {
        Log.d(TAG, "connectToServer");
        this.client.connect(this.connectOptions, null, new MqttManager.ConnectListener(this));
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.disconnect();
        }

        // The field is cleared whether or not an instance existed.
        instance = null;
    }

    public interface MessageListener {
        void onPostMessage(String topic, ChatMessage postMsg);

    }

    private static class ConnectListener implements IMqttActionListener {
        final MqttManager manager;

        ConnectListener(MqttManager manager) {
            this.manager = manager;
        }

        public void onSuccess(IMqttToken asyncActionToken) {
            Log.d(TAG, "connectToServer, onSuccess");
            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
            disconnectedBufferOptions.setBufferEnabled(true);
            // Up to 100 messages are held while the connection is down.
            disconnectedBufferOptions.setBufferSize(100);
            disconnectedBufferOptions.setPersistBuffer(false);
            disconnectedBufferOptions.setDeleteOldestMessages(false);
            this.manager.client.setBufferOpts(disconnectedBufferOptions);
            // Order: the command topic first, then the queued topics, then the queue is cleared
            // after subscribeAll has copied it, then the sites.
            this.manager.subscribeMidCommand();
            this.manager.subscribeAll(this.manager.topics);
            this.manager.clearTopics();
            this.manager.subscribeSites(manager.context);

            // Post storage and friend recommendations start only when the post function (the login's postbtn) is on.
            ServiceConfig config = GlobalState.getServiceConfig();
            if (config != null && config.getPostBtn() == ServiceConfig.FunctionState.FUNCTION_ENABLED) {
                PostStorage.runEmpty();
                PostMemberManager.getInstance().requestRecommendFriend();
            }
        }

        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.d(TAG, "connectToServer, onFailure");
            // A failed connect is only printed; nothing here retries it.
            exception.printStackTrace();
        }
    }
}
