/*
 * Builds a group of FeatureOption objects from JSON and writes back its options' on/off state as
 * two arrays of skill names.
 */
package app.feature.summary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureGroup {
    public String type;
    public String description;

    public ArrayList options = new ArrayList();

    /**
     * Requires "dphtype", "desc" and "options"; a missing one throws JSONException. An option
     * entry that fails to parse is printed and skipped, so options can hold fewer items than the
     * JSON array.
     */
    public FeatureGroup(JSONObject jsonFeatureGroup) throws JSONException {
        type = jsonFeatureGroup.getString("dphtype");
        description = jsonFeatureGroup.getString("desc");

        JSONArray jsonSkillOptions = jsonFeatureGroup.getJSONArray("options");
        for (int i = 0; i < jsonSkillOptions.length(); i++) {
            try {
                JSONObject jsonFeatureOption = jsonSkillOptions.getJSONObject(i);
                FeatureOption option = new FeatureOption(jsonFeatureOption);
                options.add(option);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Puts each option's skill into "on" when active and into "off" otherwise. Type and
     * description are not written, and with no options both arrays are empty. On a JSONException
     * the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonFeatureGroups = new JSONObject();
        try {
            JSONArray jsonActive = new JSONArray();
            JSONArray jsonInactive = new JSONArray();
            for (int i = 0; i < options.size(); i++) {
                FeatureOption option = (FeatureOption) options.get(i);
                if (option.active) {
                    jsonActive.put(option.skill);
                } else {
                    jsonInactive.put(option.skill);
                }
            }
            jsonFeatureGroups.put("on", jsonActive);
            jsonFeatureGroups.put("off", jsonInactive);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonFeatureGroups;
    }

}
