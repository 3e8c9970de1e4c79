/*
 * Turns a zone status JSON reply into fields read through getters, with empty-string defaults for
 * most text keys. The summary list and the driver table are parsed only when ver_status is "new".
 * Otherwise they keep the empty list and empty DriverInfo set when the fields are initialised. The
 * nested DriverInfo, TitleItem and SumItem classes hold the driver rows, the column titles and the
 * name/count pairs.
 */
package app.spot;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneStatus
{
    private String status;
    private String state = "";
    private String site;
    private String nextCmd;
    private String nextCmdName;
    private String zoneFleetId;
    private String siteName;
    private String changeEtag = "";
    private String mdtMsg;
    private String version;
    private JSONObject extraJson;
    private ArrayList sumList = new ArrayList();
    private DriverInfo driver = new DriverInfo();
    private boolean newVersion = false;


    public ZoneStatus(JSONObject json)
    {
        extraJson = new JSONObject();
        status = json.optString("status", "ERR");
        // ver_status defaults to "valid", so only the exact value "new" turns on the extra
        // parsing.
        newVersion = checkVerStatus(json);

        if (newVersion) {
            sumList = parseSumList(json.optJSONArray("sum_list"));
            driver = parseDriver(json.optJSONObject("drv"));
        }
        // optString without a fallback still gives "" for a missing key, so siteName and version
        // are never null.
        siteName = json.optString("site_name");
        state = json.optString("state", "");
        site = json.optString("site", "");
        nextCmd = json.optString("next_cmd", "");
        nextCmdName = json.optString("next_cmd_name", "");
        zoneFleetId = json.optString("zone_fleet_id", "");
        changeEtag = json.optString("change_etag", "");
        mdtMsg = json.optString("mdt_msg", "");
        version = json.optString("version");
        // optJSONObject returns null when the key is missing or is not an object. Replacing null
        // with an empty object means getExtraJson never returns null.
        extraJson = json.optJSONObject("extra_json");
        if (null == extraJson) extraJson = new JSONObject();
    }

    private boolean checkVerStatus(JSONObject json)
    {
        String ver = json.optString("ver_status", "valid");
        if (ver.equals("new"))
            return true;
        else
            return false;
    }

    /**
     * Each sum_list element must itself be an array; other elements are skipped. For example,
     * [["A",3],5] gives one item.
     */
    private ArrayList parseSumList(JSONArray arr)
    {
        ArrayList<SumItem> items = new ArrayList<>();
        if (null != arr)
            for (int i=0; i<arr.length(); i++) {
                JSONArray item = arr.optJSONArray(i);
                if (null != item)
                    items.add(new SumItem(item));
            }
        return items;
    }

    /**
     * A malformed drv, such as a list entry that is not an object, throws. That discards all rows
     * parsed so far and leaves an empty DriverInfo. A null drv also gives an empty one, through
     * the constructor's null check.
     */
    private DriverInfo parseDriver(JSONObject drv)
    {
        try {
            return new DriverInfo(drv);
        }
        catch (Exception e) {
            return new DriverInfo();
        }
    }

    public String getState()
    {
        return state;
    }

    public ArrayList getSumList()
    {
        return sumList;
    }

    public String getChangeEtag()
    {
        return changeEtag;
    }

    public JSONObject getExtraJson()
    {
        return extraJson;
    }

    public String getNextCmd()
    {
        return nextCmd;
    }

    public String getNextCmdName()
    {
        return nextCmdName;
    }

    public String getVersion()
    {
        return version;
    }

    public DriverInfo getDriver()
    {
        return driver;
    }

    public String getSite()
    {
        return site;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public String getZoneFleetId()
    {
        return zoneFleetId;
    }

    public boolean isNewVersion()
    {
        return newVersion;
    }

    public class DriverInfo
    {
        ArrayList items = new ArrayList();
        ArrayList titles = new ArrayList();

        public DriverInfo() {}

        /**
         * Each list element is kept as a JSONObject row. Each title object adds one TitleItem per
         * key, in the object's key order, so {"a":"X","b":"Y"} gives two titles.
         */
        public DriverInfo(JSONObject drv) throws JSONException
        {
            if (drv != null) {
                JSONArray line = drv.optJSONArray("list");
                JSONArray title = drv.optJSONArray("title");

                for (int i=0; line != null && i<line.length(); i++) {
                    items.add(line.getJSONObject(i));
                }

                for (int i=0; title != null && i<title.length(); i++) {
                    JSONObject titleObj = title.getJSONObject(i);
                    Iterator<String> iter = titleObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = titleObj.getString(key);
                        titles.add(new TitleItem(key, value));
                    }
                }
            }
        }


    }

    public class TitleItem
    {
        String key;
        String value;

        public TitleItem(String key, String value)
        {
            this.key = key;
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    public class SumItem
    {
        String name;
        int count;

        /**
         * The name comes from index 0 and the count from index 1. A missing name reads as "", and
         * a missing or non-numeric count reads as 0.
         */
        public SumItem(JSONArray arr) {
            name = arr.optString(0);
            count = arr.optInt(1);
        }

        public int getCount()
        {
            return count;
        }

        public String getName()
        {
            return name;
        }
    }
}
