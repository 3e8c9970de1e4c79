/*
 * Parses one service entry from a JSON object into its id and name, the names and command strings
 * of its work and rest actions, a flag, and a list of ServiceStatus objects built from listKey. A
 * missing field falls back to an empty string, 0 or an empty list. The enabled and pending fields
 * are not read from JSON: they start false and change only through their setters.
 */
package app.state;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfo implements Serializable {
   String workName;
   String workCmdStr;
   String restName;
   String restCmdStr;
   boolean enabled = false;
   boolean pending = false;
   String svcId;
   String svcName;
   int flag;
   ArrayList statuses;

   public ServiceInfo(JSONObject json) {
      this.svcId = json.optString("svcId", "");
      this.svcName = json.optString("svcName", "");
      // A post service flagged 1 is listed only when all services are shown.
      this.flag = json.optInt("flag");
      JSONArray workRest = json.optJSONArray("workrest");
      this.parseWorkRest(workRest);
      JSONArray listKey = json.optJSONArray("listKey");
      this.statuses = this.parseStatuses(listKey);
   }

   private ArrayList parseStatuses(JSONArray listKey) {
      ArrayList statuses = new ArrayList();
      // A missing listKey array yields an empty list.
      int count = listKey == null ? 0 : listKey.length();

      for(int i = 0; i < count; ++i) {
         JSONObject entry = listKey.optJSONObject(i);
         ServiceStatus status = new ServiceStatus(entry);
         statuses.add(status);
      }

      return statuses;
   }

   /**
    * An entry with work 1 fills the work fields and an entry with work 0 fills the rest fields.
    * Any other value is skipped, and a later entry of the same kind overwrites an earlier one. A
    * missing key throws, which ends the loop but keeps the fields already set.
    */
   private void parseWorkRest(JSONArray array) {
      try {
         for(int i = 0; array != null && i < array.length(); ++i) {
            JSONObject workOrRest = array.getJSONObject(i);
            if(workOrRest.getInt("work") == 0) {
               this.restCmdStr = workOrRest.getString("cmdstr");
               this.restName = workOrRest.getString("name");
            } else if(workOrRest.getInt("work") == 1) {
               this.workCmdStr = workOrRest.getString("cmdstr");
               this.workName = workOrRest.getString("name");
            }
         }
      } catch (JSONException ex) {
         ex.printStackTrace();
      }

   }

   public int getFlag() {
      return this.flag;
   }

   public ArrayList getStatuses() {
      return this.statuses;
   }

   /**
    * Returns 1 only when svcId is exactly "POST", and 0 for anything else, including the empty
    * default.
    */
   public int getHttpMethod() {
      switch(this.svcId) {
         case "POST":
            return 1;
         default:
            return 0;
      }
   }

   public String getRestCmdStr() {
      return this.restCmdStr;
   }

   public String getRestName() {
      return this.restName;
   }

   public String getSvcId() {
      return this.svcId;
   }

   public String getSvcName() {
      return this.svcName;
   }

   public String getWorkCmdStr() {
      return this.workCmdStr;
   }

   public String getWorkName() {
      return this.workName;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setPending(boolean pending) {
      this.pending = pending;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
