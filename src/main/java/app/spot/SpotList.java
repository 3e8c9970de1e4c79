/*
 * Parses a site_list JSON reply into Spot objects and reads the reply's fetch period. It can keep
 * only spots closer than a given limit to the device's current position from GlobalState. All
 * parsing happens in the constructor.
 */
package app.spot;

import app.net2.GeoDistance;
import app.state.GlobalState;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotList
{
    private ArrayList spots = new ArrayList();
    private int fetchPeriod = 10;

    public int getFetchPeriod()
    {
        return fetchPeriod;
    }

    public ArrayList getSpots()
    {
        return spots;
    }

    public SpotList(JSONObject json)
    {
        this(json, -1);
    }

    // distanceLimit of -1 keeps every spot
    public SpotList(JSONObject json, int distanceLimit)
    {
        try {
            JSONArray siteList = json.optJSONArray("site_list");
            // Defaults to 10 when absent. A missing site_list leaves the list empty.
            fetchPeriod = json.optInt("fetch_period", 10);
            for (int i=0; siteList != null && i< siteList.length(); i++) {
                Spot spot = new Spot(siteList.getJSONObject(i));

                LatLng position = spot.getLatLng();
                // The distance is computed and logged for every spot, even when no limit applies.
                double distance = GeoDistance.distanceMeters(position.latitude, position.longitude, GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude());
                Log.d("SPOT_DIS", String.format("zoneId:%s\bdistance:%f", spot.getSite(), distance));
                if (distanceLimit == -1)
                    spots.add(spot);
                else {
                    // The comparison is strict and uses the units distanceMeters returns. With a
                    // limit of 500, a spot at 499.9 is kept and one at exactly 500 is dropped.
                    if (distance < distanceLimit)
                        spots.add(spot);
                }
            }

        } catch (JSONException e) {
            // An entry that is not an object stops the loop; spots added before it are kept.
            e.printStackTrace();
        }

    }


}
