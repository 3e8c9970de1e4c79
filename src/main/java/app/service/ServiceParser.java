/*
 * Turns JSON text into a list of Service2 objects, one for each element of the "listSvcId" array.
 */
package app.service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceParser {
    /**
     * Malformed JSON text prints a stack trace and yields an empty list instead of throwing.
     */
    public static ArrayList parseServices(String jsonData) {

        ArrayList<Service2> result = new ArrayList();
        try {

            JSONObject jsonObject = new JSONObject(jsonData);
            result = parseServiceList(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static ArrayList parseServiceList(JSONObject jsonObject){
        ArrayList services = new ArrayList();
        try
        {
            // A missing "listSvcId" gives an empty list, and a failure partway returns the
            // services parsed so far. Because Service2.parseFrom swallows its own errors, a
            // malformed service is still added with default fields.
            JSONArray jsonArray = jsonObject.optJSONArray("listSvcId");
            if (jsonArray != null)
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject serviceObject = (JSONObject) jsonArray.get(i);
                    Service2 service = new Service2();
                    service.parseFrom(serviceObject);
                    services.add(service);
                }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return services;
    }
}
