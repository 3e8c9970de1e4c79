/*
 * Builds a "third_pay" item holding only an id, an icon URL and a name, all required JSON strings.
 * The two final fields are fixed once it is constructed.
 */
package app.pay.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPayItem extends ItemBase implements Serializable {
	private final String iconUrl;

    public String getItemId() {
        return itemId;
    }

    private final String name;

    public String getIconUrl() {
        return iconUrl;
    }


    public String getName() {
        return name;
    }




    public ThirdPayItem(JSONObject jsonObject)
            throws JSONException {
        itemType = "third_pay";
        itemId = jsonObject.getString("Id");
        iconUrl = jsonObject.getString("IconUrl");
        name = jsonObject.getString("Name");
    }
}
