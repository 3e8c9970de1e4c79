/*
 * Holds one zone row for ZoneInfoAdapter: an id, a display name, label/value description pairs,
 * and the selected and enabled flags that pick the row's icon and background. Its three
 * constructors build a message row, a placeholder row, or a row parsed from a server object with
 * zoneid, zonename and staticdesc.
 */
package app.zone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfo {
  public class ZoneDescription {
    public String label;
    public String value;
    /**
     * Expects an inner array with at least two entries, label first and value second; a shorter
     * array throws JSONException.
     */
    public ZoneDescription(JSONArray jarray) throws JSONException {
      label = jarray.getString(0);
      value = jarray.getString(1);
    }
  }

  public String zoneId = "";
  public String zoneName;
  public ArrayList<ZoneDescription> staticDescs;
  public boolean selected;
  public boolean enabled = false;

  /**
   * Shows errStr as the title with no descriptions, marks the row enabled so it gets the grey
   * background, and leaves it unselected.
   */
  public ZoneInfo(String errStr) {
    zoneName = errStr;
    staticDescs = new ArrayList<>();
    enabled = true;
    selected = false;
  }
  /**
   * Edit mode gives the placeholder id "_01", an instruction title and a selected row; otherwise
   * id and name are blank; enabled stays false either way.
   */
  public ZoneInfo(boolean editMode) throws JSONException {
    if (editMode) {
      zoneId = "_01";
      zoneName = "點選右方更改按鈕進行設定";
    } else {
      zoneId = "";
      zoneName = "";
    }
    staticDescs = parseStaticDescs(new JSONArray());
    selected = editMode;
  }

  /**
   * Each element must itself be an array: [["a","1"],["b","2"]] yields two descriptions, while a
   * non-array element throws.
   */
  public ArrayList<ZoneDescription> parseStaticDescs(JSONArray jarray) throws JSONException {
    ArrayList<ZoneDescription> descs = new ArrayList<>();
    for (int i = 0; i < jarray.length(); i++) {
      JSONArray lineInfo = jarray.getJSONArray(i);
      descs.add(new ZoneDescription(lineInfo));
    }
    return descs;
  }
  /**
   * A missing zoneid, zonename or staticdesc key throws; enabled keeps its false default.
   */
  public ZoneInfo(JSONObject jzone, boolean isSelected) throws JSONException {
    zoneId = jzone.getString("zoneid");
    zoneName = jzone.getString("zonename");
    JSONArray staticData = jzone.getJSONArray("staticdesc");
    staticDescs = parseStaticDescs(staticData);
    selected = isSelected;
  }
}
