/*
 * Builds a "recommend" item from JSON with a title, body, icon and a list of RecommendButton
 * entries in their "Buttons" order. Each button keeps its "Parameter" as a JSONObject, so the
 * button class customizes Java serialization to store it as JSON text and rebuild it on read.
 */
package app.pay.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendItem
	extends ItemBase implements Serializable {
	public ArrayList	buttons;
	public String	iconUrl;
	public String	title;
	public String	body;

	public RecommendItem(JSONObject jsonObject)
		throws JSONException {
		itemType = "recommend";
		itemId = jsonObject.getString("Id");
		title = jsonObject.getString("Title");
		body = jsonObject.getString("Body");
		iconUrl = jsonObject.getString("IconUrl");
		buttons = parseButtons(jsonObject.getJSONArray("Buttons"));
	}

	/**
	 * Each button requires IconUrl, Page and an object-valued Parameter; one bad entry throws and
	 * aborts the whole item.
	 */
	private ArrayList parseButtons(JSONArray buttons) throws JSONException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < buttons.length(); i++) {
			RecommendButton b = new RecommendButton();
			JSONObject jsonObject = buttons.getJSONObject(i);
			b.iconUrl = jsonObject.getString("IconUrl");
			b.page = jsonObject.getString("Page");
			b.parameter = jsonObject.getJSONObject("Parameter");
			list.add(b);
		}
		return list;
	}

	public class RecommendButton implements Serializable {
		String iconUrl;
		String page;
		/**
		 * Transient, so default serialization skips it; writeObject and readObject carry it
		 * instead.
		 */
		transient JSONObject parameter;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			// Written right after the default fields; readObject must read it back at the same
			// point, because the stream is read strictly in order.
			out.writeObject(parameter == null ? null : parameter.toString());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String parameterJson = (String) in.readObject();
			try {
				parameter = parameterJson == null ? null : new JSONObject(parameterJson);
			} catch (JSONException e) {
				// A stored string that no longer parses as JSON surfaces as an IOException that
				// keeps only the parse message.
				throw new IOException(e.getMessage());
			}
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public JSONObject getParameter() {
			return parameter;
		}
	}
}
