/*
 * Builds a "web" item holding a target URL, icon URL, name and id. All four keys are required, so
 * any missing one throws JSONException.
 */
package app.pay.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebItem
	extends ItemBase implements Serializable {
	public String toUrl;
	public String iconUrl;
	public String name;

	public WebItem(JSONObject jsonObject)
		throws JSONException {
		itemType = "web";
		toUrl = jsonObject.getString("ToUrl");
		iconUrl = jsonObject.getString("IconUrl");
		name = jsonObject.getString("Name");
		itemId = jsonObject.getString("Id");
	}
}
