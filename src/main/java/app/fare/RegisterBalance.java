/*
 * Parses a balance reply into its message, remaining amount, list of AlreadyOffsetItem entries and
 * pay info. Missing parts become empty text, 0, an empty list or null.
 */
package app.fare;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.trip.OffsetInfo;

public class RegisterBalance
{
	private String message;
	private int remainAmount;
	private ArrayList alreadyOffsetList;
	private OffsetInfo payInfo;

	public RegisterBalance(final JSONObject json)
	{
		message = json.optString("msg");
		remainAmount = json.optInt("remain_amt");
		alreadyOffsetList = parseOffsetList(json);
		payInfo = parsePayInfo(json);
	}

	private OffsetInfo parsePayInfo(final JSONObject json)
	{
		try
		{
			JSONObject payJson = json.getJSONObject("pay");
			return new OffsetInfo(payJson);
		}
		catch(Exception exception)
		{
			// A missing or non-object pay value, or a failure inside OffsetInfo, gives null.
			return null;
		}
	}

	private ArrayList parseOffsetList(final JSONObject json)
	{
		ArrayList list = new ArrayList();

		try
		{
			JSONArray listJson = json.getJSONArray("already_offset_list");
			for(int index = 0; index < listJson.length(); index++)
			{
				JSONObject listItemJson = listJson.getJSONObject(index);
				list.add(new AlreadyOffsetItem(listItemJson));
			}
		}
		catch(Exception exception)
		{
			// A missing array leaves the list empty, and a bad item stops the loop but keeps the
			// items already added.
			exception.printStackTrace();
		}
		return list;
	}

	public String getMessage()
	{
		return message;
	}

	public OffsetInfo getPayInfo()
	{
		return payInfo;
	}

	public ArrayList getAlreadyOffsetList()
	{
		return alreadyOffsetList;
	}

	public int getRemainAmount()
	{
		return remainAmount;
	}
}
