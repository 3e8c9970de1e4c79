/*
 * Holds the title and body text of a score message read from a JSON object. Construction throws
 * JSONException if either key is missing.
 */
package app.score;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreMessage {
	private String title = "";
	private String body = "";
	
	public ScoreMessage(JSONObject layoutJson) throws JSONException{
		this.title = layoutJson.getString("title");
		this.body = layoutJson.getString("body");
	}

	public String getBody() {
		return body;
	}

	public String getTitle() {
		return title;
	}

}
