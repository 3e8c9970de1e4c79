/*
 * Builds a "paper" payment item from JSON, copying display texts, the Max limit and two URLs into
 * public fields. Most keys are read with get calls, so a missing title, description, Max, IconUrl
 * or discountUrl makes the constructor throw JSONException. Only the two red notice texts and
 * LongWaitMsg are optional, and they fall back to "".
 */
package app.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PaperItem
	extends ItemBase {
	public String	descAlert;
	public String	descEnter;
	public String	descShow;
	public String	discountUrl;
	public String	iconUrl;
	public String	longWaitMsg;
	public int		max;
	public String	name;
	public String	payShowRedDown;
	public String	payShowRedUp;
	public String	sourceId;
	public String	titleAlert;
	public String	titleEnter;
	public String	titleShow;

	public PaperItem(JSONObject jsonObject)
		throws JSONException {
		itemType = "paper";
		itemId = jsonObject.getString("Id");
		name = jsonObject.getString("Name");
		sourceId = jsonObject.getString("Id");
		titleEnter = jsonObject.getString("TitleEnter");
		descEnter = jsonObject.getString("DescEnter");
		titleAlert = jsonObject.getString("TitleAlert");
		descAlert = jsonObject.getString("DescAlert");
		titleShow = jsonObject.getString("TitleShow");
		descShow = jsonObject.getString("DescShow");
		payShowRedUp = jsonObject.optString("PayShowRedUp");
		payShowRedDown = jsonObject.optString("PayShowRedDown");
		longWaitMsg = jsonObject.optString("LongWaitMsg");
		max = jsonObject.getInt("Max");
		iconUrl = jsonObject.getString("IconUrl");
		discountUrl = jsonObject.getString("discountUrl");
	}
}
