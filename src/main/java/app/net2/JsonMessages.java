package app.net2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMessages {

	/**
	 * @return JSONObject message
	 */
	public static JSONObject dphCommand(String newSvid, String newData) {
		return buildCommand("dph", newSvid, newData);
	}

	public static JSONObject buildCommand(String newCmd, String newSvid, String newData) {
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();
		JSONObject newSend = new JSONObject();

		try {
			res.put("svcid", newCmd);
			arg.put("cmd", newSvid);
			arg.put("argStr", newData);
			newSend.put("info", res);
			newSend.put("data", arg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return  newSend;

	}

	public static JSONObject buildMapCommand(String newCmd, String newSvid, HashMap newData) {
		JSONObject newOra = new JSONObject();
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();

		try {
			res.put("svcid", newCmd);
			arg.put("cmd", newSvid);


			Iterator iterator = newData.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry pair = (Map.Entry) iterator.next();
				arg.put((String) pair.getKey(), pair.getValue());
			}

			newOra.put("info", res);
			newOra.put("data", arg);


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newOra;

	}

	public static JSONObject wrapData(String newURL, JSONObject newPayload) {
		JSONObject res = new JSONObject();
		JSONObject payload = new JSONObject();
		try {
			payload.put("svcid", newURL);
			res.put("info", payload);
			res.put("data", newPayload);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static JSONObject buildMsgCommand(String newPath, String newMsg, String newMethod) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", "dph");
			data.put("cmd", newPath);
			data.put("argStr", newMsg);
			data.put("msg", newMethod);
			res.put("info", info);
			res.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	public static JSONObject pfCommand() {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			info.put("svcid", "dph");
			data.put("cmd", "PF");
			data.put("argStr", "");
			res.put("info", info);
			res.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static JSONObject buildTypedCommand(String newURL, String newMsg, String newMethod) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", "dph");
			data.put("cmd", newURL);
			data.put("argStr", newMsg);
			data.put("type", newMethod);
			res.put("info", info);
			res.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	public static JSONObject buildServiceCommand(String newURL, String newMsg, String newMethod, String newPayload) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", newPayload);
			data.put("cmd", newURL);
			data.put("argStr", newMsg);
			data.put("type", newMethod);
			res.put("info", info);
			res.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}
	public static JSONObject wrapDphData(JSONObject newPayload) {
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();
		try {
			arg.put("svcid", "dph");
			res.put("info", arg);
			res.put("data", newPayload);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}



}
