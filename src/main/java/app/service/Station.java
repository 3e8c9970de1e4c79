/*
 * Parses one station: first its id, then a KeyDetail for each "stKeysDetail" element, then a
 * KeyEntry for each "stKeysList" element.
 */
package app.service;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Serializable {
    String stId= new String();
    ArrayList keysDetail=new ArrayList();
    ArrayList keysList=new ArrayList();
    public void parseFrom(JSONObject json) {
        try {
            // Any JSONException ends parsing at that point, so a missing "stId" leaves both lists
            // empty, while a missing "stKeysList" keeps the details already added. Each element
            // must be a JSON object, since a failed cast throws ClassCastException, which this
            // catch does not handle.
            this.stId = json.getString("stId");

            JSONArray keyDetails = json.getJSONArray("stKeysDetail");
            for (int i = 0; i < keyDetails.length(); i++) {
                KeyDetail keyDetail = new KeyDetail();
                keyDetail.parseFrom((JSONObject) keyDetails.get(i));
                this.keysDetail.add(keyDetail);
            }
            JSONArray keyEntries = json.getJSONArray("stKeysList");
            for (int j = 0; j < keyEntries.length(); j++) {
                KeyEntry keyEntry = new KeyEntry();
                keyEntry.parseFrom((JSONObject) keyEntries.get(j));
                this.keysList.add(keyEntry);
            }
            return;
        } catch (JSONException jsonException) {
            return;
        }
    }

    public ArrayList getKeysList() {
        return this.keysList;
    }

    public ArrayList getKeysDetail() {
        return this.keysDetail;
    }

    public String getStId() {
        return this.stId;
    }
}
