/*
 * Parses one service object into its station groups, up to two work/rest command pairs, its id,
 * name and key URL, and a map of Station objects keyed by station id. The steps run in a fixed
 * order inside one try block, so a JSONException at any step silently leaves that step and every
 * later one at its defaults. For example, a missing "stGroupList" leaves every field unset.
 */
package app.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service2 implements Serializable {
    private boolean enabled = false;
    private HashMap<String, Station> stations = new HashMap<>();
    private String firstCmd = "";
    private String firstWork = "";
    private String secondCmd = "";
    private String secondWork = "";
    private boolean hasWorkRest = false;
    private ArrayList groups = new ArrayList();
    private String svcId = "";
    private String svcName = "";
    private String keyUrl = "";
    public void parseFrom(JSONObject json) {
        try {
            JSONArray groupList = json.getJSONArray("stGroupList");
            for (int i = 0; i < groupList.length(); i++) {
                ServiceGroup serviceGroup = new ServiceGroup() ;
                JSONObject subJSONObject = groupList.getJSONObject(i);
                // optString with a "" default means a group entry with missing keys still yields a
                // ServiceGroup and does not end the loop.
                serviceGroup.stGroup = subJSONObject.optString("stGroup", "");
                serviceGroup.value = subJSONObject.optString("value", "");
                this.groups.add(serviceGroup);
            }
            // With only one entry, secondCmd and secondWork keep their defaults.
            JSONArray workRest = json.optJSONArray("workrest");
            // hasWorkRest becomes true only when there is at least one entry. Entries after the
            // second are ignored, so a three-entry array fills just the first and second pairs.
            if (workRest != null && workRest.length() != 0) {
                this.firstCmd = workRest.getJSONObject(0).optString("cmdstr", "");
                this.firstWork = workRest.getJSONObject(0).optString("work", "");
                if (workRest.length() > 1) {
                    this.secondCmd = workRest.getJSONObject(1).optString("cmdstr", "");
                    this.secondWork = workRest.getJSONObject(1).optString("work", "");
                }
                this.hasWorkRest = true;
            }
            this.svcId = json.getString("svcId");
            this.svcName = json.getString("svcName");
            this.keyUrl = json.getString("keyUrl");
            JSONArray stationList = json.getJSONArray("listStId");
            for (int i = 0; i < stationList.length(); i++) {
                Station station = new Station();
                station.parseFrom((JSONObject) (stationList.get(i)));
                // Stations are keyed by getStId, so a later station with the same id replaces the
                // earlier one, and a station without "stId" is stored under the empty string.
                this.stations.put(station.getStId(), station);
            }
        } catch (JSONException jsonException) {}
    }

    public String getKeyUrl() {
        return this.keyUrl;
    }

    public ArrayList getGroups() {
        return this.groups;
    }

    public HashMap getStations() {
        return this.stations;
    }

    public String getSvcId() {
        return this.svcId;
    }

    public String getSvcName() {
        return this.svcName;
    }

}
