package app.state;

import org.json.JSONObject;

/** One entry of the post service list: its service id and flag (1 hides it unless all services are shown). */
public class SvcItem {
    private final String svcId;
    private final int flag;

    public SvcItem(JSONObject json) {
        this.svcId = json.optString("svcId");
        this.flag = json.optInt("flag");
    }

    public int getFlag() {
        return flag;
    }
}
