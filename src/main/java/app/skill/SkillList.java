/*
 * Builds a list of skill items from a JSON object, each holding its "cattype" and "desc" strings
 * and its options as item/value pairs, plus a title memo.
 */
package app.skill;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillList
{
    private ArrayList skills = new ArrayList();
    private String titleMemo;
    /**
     * Throws JSONException if "skill_list", "title_memo" or any item's "options" is missing.
     * Skills are read first, but a missing memo still fails the whole construction.
     */
    public SkillList(JSONObject json)
            throws JSONException
    {
        JSONArray skillArray = json.getJSONArray("skill_list");
        for (int i = 0; i < skillArray.length(); i++)
        {

            this.skills.add(new SkillItem( skillArray.getJSONObject(i)));
        }
        titleMemo =  json.getString("title_memo") ;
    }

    public ArrayList getSkills()
    {
        return this.skills;
    }

    public String getTitleMemo() {
        return titleMemo;
    }
    public class SkillItem
    {
        private String catType;
        private String desc;
        private ArrayList options = new ArrayList();
        /**
         * An inner class, so each item keeps a reference to its enclosing SkillList. "cattype" and
         * "desc" default to empty strings, but every option needs both "item" and "val", stored as
         * a Pair in array order.
         */
        public SkillItem(JSONObject json) throws JSONException {
            this.catType = json.optString("cattype");
            this.desc = json.optString("desc");

            JSONArray optionArray = json.getJSONArray("options");
            for (int i = 0; i < optionArray.length(); i++)
            {
                JSONObject optionObject = optionArray.getJSONObject(i);
                String item = optionObject.getString("item");
                String value = optionObject.getString("val");
                options.add(new Pair(item, value));
            }
        }

        public ArrayList getOptions() {
            return this.options;
        }

    }
}
