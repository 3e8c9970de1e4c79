/*
 * Builds JSON messages of one shape: an "info" object holding a service id under "svcid", and a
 * "data" object holding a command and its arguments. Five builders fix svcid to "dph";
 * buildCommand, buildMapCommand, wrapData and buildServiceCommand take it from the caller. A
 * JSONException is printed and the partly filled object is still returned, so callers never
 * receive null.
 */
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
	public static JSONObject dphCommand(String cmd, String argStr) {
		// Shorthand for buildCommand with svcid "dph". The result is
		// {"info":{"svcid":"dph"},"data":{"cmd":cmd,"argStr":argStr}}.
		return buildCommand("dph", cmd, argStr);
	}

	public static JSONObject buildCommand(String svcId, String cmd, String argStr) {
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();
		JSONObject message = new JSONObject();

		try {
			res.put("svcid", svcId);
			arg.put("cmd", cmd);
			arg.put("argStr", argStr);
			message.put("info", res);
			message.put("data", arg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return  message;

	}

	/**
	 * Copies every map entry into "data" after "cmd" is set, so a map key named "cmd" overwrites
	 * the cmd parameter. Keys must be Strings; otherwise the cast throws ClassCastException, which
	 * is not caught here.
	 */
	public static JSONObject buildMapCommand(String svcId, String cmd, HashMap fields) {
		JSONObject message = new JSONObject();
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();

		try {
			res.put("svcid", svcId);
			arg.put("cmd", cmd);


			Iterator iterator = fields.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry pair = (Map.Entry) iterator.next();
				arg.put((String) pair.getKey(), pair.getValue());
			}

			message.put("info", res);
			message.put("data", arg);


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;

	}

	/**
	 * The caller's object becomes "data" as it is, with no cmd or argStr added.
	 */
	public static JSONObject wrapData(String svcId, JSONObject data) {
		JSONObject res = new JSONObject();
		JSONObject payload = new JSONObject();
		try {
			payload.put("svcid", svcId);
			res.put("info", payload);
			res.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static JSONObject buildMsgCommand(String cmd, String argStr, String msg) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", "dph");
			data.put("cmd", cmd);
			data.put("argStr", argStr);
			// "msg" sits beside cmd and argStr inside "data", not in "info".
			data.put("msg", msg);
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
			// The command name is fixed to "PF" and argStr is sent as an empty string rather than
			// omitted.
			data.put("cmd", "PF");
			data.put("argStr", "");
			res.put("info", info);
			res.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static JSONObject buildTypedCommand(String cmd, String argStr, String type) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", "dph");
			data.put("cmd", cmd);
			data.put("argStr", argStr);
			data.put("type", type);
			res.put("info", info);
			res.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Same fields as buildTypedCommand, but the service id is chosen by the caller instead of
	 * being fixed to "dph".
	 */
	public static JSONObject buildServiceCommand(String cmd, String argStr, String type, String svcId) {
		JSONObject res = new JSONObject();
		JSONObject info = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			info.put("svcid", svcId);
			data.put("cmd", cmd);
			data.put("argStr", argStr);
			data.put("type", type);
			res.put("info", info);
			res.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Like wrapData with the service id fixed to "dph".
	 */
	public static JSONObject wrapDphData(JSONObject data) {
		JSONObject res = new JSONObject();
		JSONObject arg = new JSONObject();
		try {
			arg.put("svcid", "dph");
			res.put("info", arg);
			res.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}



}
