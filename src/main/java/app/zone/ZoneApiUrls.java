/*
 * All four static builders follow one pattern: parse a fixed endpoint, put mid plus zone fields
 * into a JSONObject, append its serialized text with Uri.Builder, and return the URL string. They
 * only build strings and send no request. Because mid is read on every call, a URL built before
 * GlobalState.driverMid is set carries whatever value it holds then.
 */
package app.zone;

import android.net.Uri;

import app.state.GlobalState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds GET URLs for the zone endpoints. Each URL carries its whole request as a single "json"
 * query parameter, with mid taken from GlobalState.driverMid when the method is called.
 */
public abstract class ZoneApiUrls {
  /**
   * The two JSONArrays are nested as arrays inside the payload rather than flattened; with
   * Android's JSONObject.put, a null argument drops that key instead of sending null.
   */
  public static String buildNearbyStatsUrl(String titleZoneId, JSONArray nearbyList, JSONArray starList) throws JSONException {
    String urlStr = "https://zoneAp.dispatch.example/zoneInformation/cgi/get.do/getNearbyZoneStatistic";
    Uri.Builder uriBuilder = Uri.parse(urlStr).buildUpon();
    JSONObject json = new JSONObject();
    json.put("mid", GlobalState.driverMid);
    json.put("titlezoneid", titleZoneId);
    json.put("nearbyzonelist", nearbyList);
    json.put("starzonelist", starList);
    // appendQueryParameter percent-encodes the JSON text, so for example {"zoneid":"A1"} travels
    // as json=%7B%22zoneid%22%3A%22A1%22%7D.
    uriBuilder.appendQueryParameter("json", json.toString());
    return uriBuilder.toString();
  }
  public static String buildZoneStatsUrl(String zoneId) throws JSONException {
    String urlStr = "https://zoneAp.dispatch.example/zoneInformation/cgi/get.do/getZoneStatistic";
    Uri.Builder uriBuilder = Uri.parse(urlStr).buildUpon();
    JSONObject json = new JSONObject();
    json.put("mid", GlobalState.driverMid);
    json.put("zoneid", zoneId);
    uriBuilder.appendQueryParameter("json", json.toString());
    return uriBuilder.toString();
  }
  /**
   * Same payload as buildZoneStatsUrl; only the endpoint path differs.
   */
  public static String buildZoneMsgUrl(String zoneId) throws JSONException {
    String urlStr = "https://zoneAp.dispatch.example/zoneInformation/cgi/get.do/getZoneMsg";
    Uri.Builder uriBuilder = Uri.parse(urlStr).buildUpon();
    JSONObject json = new JSONObject();
    json.put("mid", GlobalState.driverMid);
    json.put("zoneid", zoneId);
    uriBuilder.appendQueryParameter("json", json.toString());
    return uriBuilder.toString();
  }
  /**
   * Same payload again, pointed at the zone queue endpoint.
   */
  public static String buildZoneQueueUrl(String zoneId) throws JSONException {
    String urlStr = "https://zoneAp.dispatch.example/zoneInformation/cgi/get.do/getZoneQueList";
    Uri.Builder uriBuilder = Uri.parse(urlStr).buildUpon();
    JSONObject json = new JSONObject();
    json.put("mid", GlobalState.driverMid);
    json.put("zoneid", zoneId);
    uriBuilder.appendQueryParameter("json", json.toString());
    return uriBuilder.toString();
  }
}
