/*
 * Holds one skill option read from JSON. "skill", "desc" and "on" are required and throw
 * JSONException when absent; "enable" defaults to true when missing.
 */
package app.feature.summary;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureOption {

    public String skill;
    public String description;
    public boolean active;
    public boolean enabled;

    public FeatureOption(JSONObject jsonFeatureOption) throws JSONException {
        skill = jsonFeatureOption.getString("skill");
        description = jsonFeatureOption.getString("desc");
        active = jsonFeatureOption.getBoolean("on");
        enabled = jsonFeatureOption.optBoolean("enable", true);
    }
}
