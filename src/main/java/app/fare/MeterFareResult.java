/*
 * Turns a fare check reply into a status code: ERR1 is 1, ERR2 is 2, and anything else or a
 * missing fare_status is 0. It also keeps alert_msg and the whole reply JSON.
 */
package app.fare;

import org.json.JSONObject;

public class MeterFareResult
{
	private int status;
	private JSONObject json;
	private String alertMessage;

	public MeterFareResult(final JSONObject json)
	{
		String fare_status = json.optString("fare_status");
		this.alertMessage = json.optString("alert_msg");
		switch (fare_status)
		{
			case "ERR1":
				this.status = 1;
				break;
			case "ERR2":
				this.status = 2;
				break;
			default:
				this.status = 0;
				break;
		}
		this.json = json;
	}

	public String getAlertMessage()
	{
		return alertMessage;
	}

	public JSONObject getJson()
	{
		return json;
	}

	public int getStatus()
	{
		return status;
	}

}
