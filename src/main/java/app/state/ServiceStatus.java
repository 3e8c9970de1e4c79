/*
 * Builds one status of a service from JSON: a sequence number, a status key and the control
 * buttons listed under btn. Each button holds four strings read from its JSON object.
 */
package app.state;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStatus implements Serializable {
   int seq;
   ArrayList buttons;
   String statusKey;

   /**
    * When a field is absent, seq defaults to 0 and statusKey to an empty string. buttons is always
    * a list, and it stays empty when btn is missing.
    */
   ServiceStatus(JSONObject json) {
      this.seq = json.optInt("seq");
      this.statusKey = json.optString("status_key");
      this.buttons = new ArrayList();
      JSONArray btnArr = json.optJSONArray("btn");
      if(btnArr != null){
         for(int i = 0; i < btnArr.length(); ++i) {
            JSONObject jButton = btnArr.optJSONObject(i);
            String value = jButton.optString("value");
            String key = jButton.optString("key");
            String name = jButton.optString("name");
            String cmdStr = jButton.optString("cmdstr");
            ControlButton controlButton = new ControlButton(key, name, value, cmdStr);
            this.buttons.add(controlButton);
         }
      }
   }

   public int getSeq() {
      return this.seq;
   }

   public ArrayList getButtons() {
      return this.buttons;
   }

   public String getStatusKey() {
      return this.statusKey;
   }

   /**
    * An inner, non-static class, so each button keeps a reference to its enclosing ServiceStatus,
    * and serializing a button also serializes that status.
    */
   public class ControlButton implements Serializable {
      private String value;
      private String key;
      private String name;
      private String cmdStr;

      public ControlButton(String value, String key, String name, String cmdStr) {
         this.value = value;
         this.key = key;
         this.name = name;
         this.cmdStr = cmdStr;
      }

      public String getCmdStr() {
         return this.cmdStr;
      }

      public String getValue() {
         return this.value;
      }

      public String getKey() {
         return this.key;
      }
   }
}
