/*
 * Parses one offset entry: already_offset is true only for the exact text 1, and a missing ID or
 * amt becomes empty text or 0.
 */
package app.fare;

import org.json.JSONObject;

/**
 * already_offset_list 中的一筆項目。
 */
public class AlreadyOffsetItem
{
	private boolean alreadyOffset;
	private String offsetId;
	private int amount;

	public AlreadyOffsetItem(final JSONObject json)
	{
		alreadyOffset = json.optString("already_offset").equals("1");
		offsetId = json.optString("ID");
		amount = json.optInt("amt");
	}
}
