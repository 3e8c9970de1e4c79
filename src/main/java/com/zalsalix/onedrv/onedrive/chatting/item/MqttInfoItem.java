/*
 * Connection settings for an MQTT broker parsed from a JSON response: client id, password, plain
 * and SSL host and port, a mode, an optional sftp block, a topic list, an apiKey and an expiry in
 * seconds. parseMqttInfo is the only code that fills the fields, reading each with opt getters, so
 * missing keys become "" or 0. The JSONObject constructor leaves every default in place. The
 * getSslCa getters forward to the nested SftpItem, and getSubscribeCmdTopic reads the first
 * TopicItem.
 */
package com.zalsalix.onedrv.onedrive.chatting.item;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttInfoItem implements Serializable
{
    /**
     * mode is read from JSON as a raw int and is not checked against these three values.
     */
    public static final int MODE_ENCRYPTION = 1;
    public static final int MODE_ENCRYPTION_FIRST = 2;
    public static final int MODE_NON_ENCRYPTION = 0;

    /**
     * These defaults survive only in items not built by a successful parse; parseMqttInfo
     * overwrites each one, so an absent port yields 0 rather than 1883 and an absent
     * off_car_expire_secs yields 0 rather than 3600.
     */
    private String status = "ERR";
    private String client_id = null;
    private String password = null;
    private String host = null;
    private int port = 1883;
    private String ssl_host = null;

    private int ssl_port = 8883;
    private int mode = MODE_NON_ENCRYPTION;
    private SftpItem sftp = null;
    private ArrayList<TopicItem> topic_list = null;
    private String apiKey = null;
    private int off_car_expire_secs = 60 * 60;

    public MqttInfoItem()
    {

    }

    /**
     * Ignores jsonObject, giving the same result as the no-argument constructor.
     */
    public MqttInfoItem(JSONObject jsonObject)
    {

    }

    public int getOff_car_expire_secs()
    {
        return off_car_expire_secs;
    }

    public String getSslCaFile()
    {
        return sftp != null ? sftp.get_pkey_file_name() : null;
    }

    public String getSslCaHost()
    {
        return sftp != null ? sftp.get_doman() : null;
    }

    public String getSslCaPassword()
    {
        return sftp != null ? sftp.get_password() : null;
    }

    public int getSslCaPort()
    {
        // 22 is returned only when sftp is null, which a successful parse never leaves it; an sftp
        // block without a port yields 0 instead.
        return sftp != null ? sftp.get_port() : 22;
    }

    public String getSslCaUserName()
    {
        return sftp != null ? sftp.get_username() : null;
    }

    public String getStatus()
    {
        return status;
    }

    public String getSubscribeCmdTopic()
    {
        // 명령수신 토픽은 일단 하나만 지원
        if (topic_list != null && topic_list.size() > 0)
        {
            TopicItem item = topic_list.get(0);
            if (item != null)
            {
                // optString stores "" for a topic without a subscribe key, so this can return an
                // empty string as well as null.
                return TopicItem.getSubscribe(item);
            }
        }
        return null;
    }

    public String get_apiKey()
    {
        return apiKey;
    }

    public String get_client_id()
    {
        return client_id;
    }

    public String get_host()
    {
        return host;
    }

    public int get_mode()
    {
        return mode;
    }

    public String get_password()
    {
        return password;
    }

    public int get_port()
    {
        return port;
    }

    public SftpItem get_sftp()
    {
        return sftp;
    }

    public String get_ssl_host()
    {
        return ssl_host;
    }

    public int get_ssl_port()
    {
        return ssl_port;
    }

    public ArrayList<TopicItem> get_topic_list()
    {
        return topic_list;
    }

    public static MqttInfoItem parseMqttInfo(String responseJson)
    {
        try
        {
            // Invalid JSON lands in the catch and returns a fresh item with status "ERR", null
            // strings, and null sftp and topic_list.
            JSONObject object = new JSONObject(responseJson);

            MqttInfoItem item = new MqttInfoItem();
            item.status = object.optString("status");
            item.client_id = object.optString("client_id");
            item.password = object.optString("password");
            item.host = object.optString("host");
            item.port = object.optInt("port");
            item.ssl_host = object.optString("ssl_host");
            item.ssl_port = object.optInt("ssl_port");
            item.mode = object.optInt("mode");

            JSONObject sftp = object.optJSONObject("sftp");
            if (sftp != null)
            {
                item.sftp = new SftpItem(sftp);
            }
            else
            {
                // An empty SftpItem keeps null strings and port 0, so the getSslCa getters return
                // those instead of their null-sftp fallbacks.
                item.sftp = new SftpItem();
            }
            item.off_car_expire_secs = object.optInt("off_car_expire_secs");

            JSONArray topic_list = object.optJSONArray("topic_list");
            if (topic_list != null)
            {
                item.topic_list = new ArrayList<>();
                for (int i = 0; i < topic_list.length(); i++)
                {
                    // An entry that is not an object throws and is skipped, so [{...}, 5, {...}]
                    // gives a list of two topics.
                    try
                    {
                        JSONObject jo = topic_list.getJSONObject(i);
                        TopicItem topic = new TopicItem(jo);
                        item.topic_list.add(topic);
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }
            else
            {
                // An absent array still yields an empty list, so get_topic_list never returns null
                // after a successful parse.
                item.topic_list = new ArrayList<>();
            }

            item.apiKey = object.optString("apiKey");

            return item;
        }
        catch (JSONException e)
        {
            return new MqttInfoItem();
        }
    }

    protected static class SftpItem implements Serializable
    {
        private String doman = null;
        private String pkey_file_name = null;
        private String username = null;
        private String password = null;
        private int port;

        SftpItem()
        {

        }

        SftpItem(JSONObject jsonObject)
        {
            doman = jsonObject.optString("doman");
            pkey_file_name = jsonObject.optString("pkey_file_name");
            username = jsonObject.optString("username");
            password = jsonObject.optString("password");
            port = jsonObject.optInt("port");
        }

        public String get_doman()
        {
            return doman;
        }

        public String get_password()
        {
            return password;
        }

        public String get_pkey_file_name()
        {
            return pkey_file_name;
        }

        public int get_port()
        {
            return port;
        }

        public String get_username()
        {
            return username;
        }
    }

    protected static class TopicItem implements Serializable
    {
        private String subscribe = null;
        private int qos;

        TopicItem(JSONObject jsonObject)
        {
            subscribe = jsonObject.optString("subscribe");
            // qos comes from the sub_qos key and has no getter in this class.
            qos = jsonObject.optInt("sub_qos");
        }

        static String getSubscribe(TopicItem item)
        {
            return item.subscribe;
        }
    }
}
