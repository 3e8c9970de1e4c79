/*
 * Parses a topic reply into three lists of non-empty strings taken from "pub_list", "sub_list" and
 * "client_id_list", any of which may be absent. It also derives topicId from the first
 * subscription topic.
 */
package app.chat2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicInfo {
    private final ArrayList pubList = new ArrayList();
    private final ArrayList subList = new ArrayList();
    private final ArrayList clientIdList = new ArrayList();
    private final String topicId;

    public TopicInfo(String workId, JSONObject data) {

        JSONArray jsPubList = data.optJSONArray("pub_list");
        JSONArray jsSubList = data.optJSONArray("sub_list");
        JSONArray jsClientIdList = data.optJSONArray("client_id_list");

        if (jsPubList != null) {
            for (int i = 0; i < jsPubList.length(); i++) {
                String pubTopic = jsPubList.optString(i);
                // optString(i) returns "" for an index that holds no value, so such entries are
                // skipped.
                if (!pubTopic.isEmpty()) {
                    pubList.add(pubTopic);
                }
            }
        }

        if (jsSubList != null) {
            for (int i = 0; i < jsSubList.length(); i++) {
                String subTopic = jsSubList.optString(i);
                if (!subTopic.isEmpty()) {
                    subList.add(subTopic);
                }
            }
        }

        if (jsClientIdList != null) {
            for (int i = 0; i < jsClientIdList.length(); i++) {
                String clientId = jsClientIdList.optString(i);
                if (!clientId.isEmpty()) {
                    clientIdList.add(clientId);
                }
            }
        }
        // The second "/"-separated segment of the first sub topic is used. For example,
        // "chat/1234/in" gives "1234" and "/a/b" gives "a". "room", or an empty sub list, falls
        // back to workId.
        if (!subList.isEmpty()) {
            String[] subFilters = ((String)subList.get(0)).split("/");
            if (subFilters.length >= 2) {
                topicId = subFilters[1];
            } else {
                topicId = workId;
            }

        } else {
            topicId = workId;
        }
    }

    /**
     * Returns the field itself, so changes made by the caller show up in this TopicInfo.
     */
    public ArrayList getPubList() {
        return pubList;
    }

    public ArrayList getSubList() {
        return subList;
    }
}
