/*
 * Reads one site-status JSON reply into fields exposed by getters, with three inner classes for
 * summary rows, driver rows and title entries. The constructor uses opt lookups with defaults, so
 * missing keys give empty strings or lists instead of exceptions. Only the summary list and the
 * driver info depend on the version check, and they stay empty unless ver_status is "new". The
 * inner classes are non-static, so each instance belongs to the SiteStatus that created it.
 */
package app.transit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteStatus {

    private final String status;
    private final String state;
    private final String site;
    private final String nextCmd;
    private final String nextCmdName;
    private String siteName = "";
    private String changeEtag = "";
    private ArrayList summaries = new ArrayList();
    private DriverInfo driverInfo = new DriverInfo();
    private boolean valid = false;
    private String mdtMessage;
    private String version;
    private ArrayList zoneFleetIds;
    private String zoneFleetId;

    public SiteStatus(JSONObject jsonObject) {
        status = jsonObject.optString("status", "ERR");
        // ver_status defaults to "valid", so an absent field counts as not new and valid stays
        // false; the check comes first because it gates the two parses below.
        valid = isNewVersion(jsonObject);
        if (valid) {
            summaries = parseSummaries(jsonObject.optJSONArray("sum_list"));
            driverInfo = parseDriver(jsonObject.optJSONObject("drv"));
        }
        siteName = jsonObject.optString("site_name");
        state = jsonObject.optString("state", "");
        site = jsonObject.optString("site", "");
        nextCmd = jsonObject.optString("next_cmd", "");
        nextCmdName = jsonObject.optString("next_cmd_name", "");
        zoneFleetId = jsonObject.optString("zone_fleet_id", "");
        // zone_fleet_id is kept both raw and split; see splitZoneIds for what an empty value
        // yields.
        zoneFleetIds = splitZoneIds(jsonObject.optString("zone_fleet_id", ""));
        changeEtag = jsonObject.optString("change_etag", "");
        mdtMessage = jsonObject.optString("mdt_msg", "");
        version = jsonObject.optString("version");

    }

    private boolean isNewVersion(JSONObject jsonObject) {
        return jsonObject.optString("ver_status", "valid").equals("new");
    }

    /**
     * A null array yields an empty list, and entries that are not arrays are skipped:
     * [["A",3],"x",["B"]] gives Summary A with count 3 and Summary B with count 0.
     */
    private ArrayList parseSummaries(JSONArray jsonArray) {
        ArrayList summaries = new ArrayList();
        if (jsonArray != null)
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray sumArray = jsonArray.optJSONArray(i);
                if (sumArray != null) {
                    summaries.add(new Summary(sumArray));
                }
            }
        return summaries;
    }

    /**
     * Any exception from the DriverInfo constructor, such as a missing list or title array,
     * discards the partly filled object and returns an empty one, so getDriverInfo never returns
     * null.
     */
    private DriverInfo parseDriver(JSONObject jsonObject) {
        try {
            return new DriverInfo(jsonObject);
        } catch (Exception e) {
            return new DriverInfo();
        }
    }

    /**
     * String.split drops trailing empty strings but keeps one element for empty input: "" gives
     * [""], "a,b" gives [a, b], and "a,b," also gives [a, b].
     */
    private ArrayList splitZoneIds(String zoneIds) {
        String[] ids = zoneIds.split(",");
        return new ArrayList(Arrays.asList(ids));
    }

    public String getState() {
        return state;
    }

    public ArrayList getSummaries() {
        return summaries;
    }

    public String getChangeEtag() {
        return changeEtag;
    }

    public String getNextCmd() {
        return nextCmd;
    }

    public String getNextCmdName() {
        return nextCmdName;
    }

    public String getVersion() {
        return version;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public String getSite() {
        return site;
    }

    public ArrayList getZoneFleetIds() {
        return zoneFleetIds;
    }

    public String getSiteName() {
        return siteName;
    }

    public boolean isValid() {
        return valid;
    }


    public class Summary {
        String name;
        int count;

        /**
         * Expects a [name, count] pair such as ["Zone", 4]; a missing name reads as "" and a
         * missing or non-numeric count as 0.
         */
        public Summary(JSONArray array) {
            name = array.optString(0);
            count = array.optInt(1);
        }

        public int getCount() {
            return count;
        }

        public String getName() {
            return name;
        }
    }

    public class DriverInfo {
        ArrayList list = new ArrayList();
        ArrayList titles = new ArrayList();

        public DriverInfo() {
        }

        /**
         * A null object leaves both lists empty; otherwise both "list" and "title" must be
         * present, because a missing one makes length() throw, which parseDriver absorbs.
         */
        public DriverInfo(JSONObject jsonObject) throws JSONException {
            if (jsonObject == null) return;
            JSONArray listArray = jsonObject.optJSONArray("list");
            JSONArray titleArray = jsonObject.optJSONArray("title");
            for (int i = 0; i < listArray.length(); i++) {
                list.add(listArray.getJSONObject(i));
            }
            for (int i = 0; i < titleArray.length(); i++) {
                JSONObject titleObject = titleArray.getJSONObject(i);
                // Each key/value pair of each title object becomes its own Title, so one object
                // can add several entries.
                Iterator<String> iterator = titleObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = titleObject.getString(key);
                    titles.add(new Title(key, value));
                }
            }
        }
    }

    public class Title {
        String key;
        String value;

        public Title(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
