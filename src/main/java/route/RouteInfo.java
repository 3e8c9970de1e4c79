/*
 * Holds one computed route for callers: the path, distance in meters, duration in seconds, map
 * bounds, a formatted summary and an optional way name. Points are kept as latitude/longitude
 * Double pairs and rebuilt as LatLng objects on each read. Bounds come either from a given corner
 * pair or from scanning the points, and boundsReady records whether they have been set. The
 * no-argument form is an empty result with -1 distance and duration.
 */
package route;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class RouteInfo implements Serializable {
    private int duration, distance;
    private double northLat, northLng, southLat, southLng;
    private String summary = "", wayName = "";
    private ArrayList<Double[]> pointPairs = new ArrayList<>();
    private boolean boundsReady;
    /**
     * -1 until setExecTime is called.
     */
    private double execTime = -1;

    public RouteInfo(){
        duration = distance = -1;
        summary = "";
        northLat = northLng = southLat = southLng = 0;
        boundsReady = false;
    }

    private String formatSummary(int duration, int distance){
        // Float division keeps fractions, so 1500 meters and 600 seconds give 1.5 km and 10
        // minutes.
        String summary = String.format(Locale.TRADITIONAL_CHINESE,
                "距離：%.1f 公里 　約%.0f 分鐘",
                (float)distance / 1000,
                (float)duration / 60
        );
        return summary;
    }

    private void computeBounds(ArrayList<LatLng> points){
        double nLat = 0.0, nLng = 0, sLat = 0, sLng = 0;
        // An empty list returns early, which leaves boundsReady false so getBounds gives null.
        if (points.isEmpty()) return;
        for(int i=0; i<points.size(); i++){
            double _lat = points.get(i).latitude;
            double _lng = points.get(i).longitude;
            if(i==0){
                nLat = sLat = _lat;
                nLng = sLng = _lng;
            } else {
                if(_lat > nLat) nLat = _lat;
                else if (_lat < sLat) sLat = _lat;
                if(_lng > nLng) nLng = _lng;
                else if(_lng < sLng) sLng = _lng;
            }
        }
        this.northLat = nLat;
        this.southLat = sLat;
        this.southLng = sLng;
        this.northLng = nLng;
        this.boundsReady = true;
    }

    public LatLngBounds getBounds(){
        // Null until bounds are set. getNorthEast and getSouthWest return 0,0 in that case
        // instead.
        if(!boundsReady) return null;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // The two corners are enough, since every point lies inside the box they span.
        bounds.include(new LatLng(northLat, northLng));
        bounds.include(new LatLng(southLat, southLng));
        return bounds.build();
    }

    public LatLng getNorthEast(){
        return new LatLng(northLat, northLng);
    }

    public LatLng getSouthWest(){
        return new LatLng(southLat, southLng);
    }

    public String getWayName(){
        return this.wayName;
    }

    public int getDistance(){
        return this.distance;
    }

    public int getDuration(){
        return this.duration;
    }

    public double getExecTime(){
        return execTime;
    }

    public ArrayList<LatLng> getPoints(){
        // Each call builds a new list, so changing the returned list does not alter this object.
        ArrayList<LatLng> out = new ArrayList<>();
        for(int i=0; i < pointPairs.size(); i++){
            out.add(new LatLng(pointPairs.get(i)[0], pointPairs.get(i)[1]));
        }
        return out;
    }

    public JSONArray getPointsAsJson(){
        JSONArray out = new JSONArray();
        for(int i=0; i < pointPairs.size(); i++){
            JSONArray pair = new JSONArray();
            pair.put(pointPairs.get(i)[0]);
            pair.put(pointPairs.get(i)[1]);
            out.put(pair);
        }
        return out;
    }

    public String getSummary(){
        return summary;
    }

    public void setExecTime(double time){
        this.execTime = time;
    }

    public RouteInfo(ArrayList<LatLng> _points, int _duration, int _distance, String way){
        this.boundsReady = false;
        for(int i=0; i < _points.size(); i++){
            pointPairs.add(new Double[]{_points.get(i).latitude, _points.get(i).longitude});
        }
        this.duration = _duration;
        this.distance = _distance;
        this.summary = formatSummary(_duration, _distance);
        // Bounds come from scanning the points here, unlike the constructor that takes ne and sw.
        computeBounds(_points);
        this.wayName = way;
    }

    /**
     * Bounds are taken from ne and sw as given, and boundsReady is set. ne and sw must not be
     * null.
     */
    public RouteInfo(ArrayList<LatLng> _points, int _duration, int _distance, LatLng ne, LatLng sw, String way){
        this.boundsReady = true;
        for(int i=0; i < _points.size(); i++){
            pointPairs.add(new Double[]{_points.get(i).latitude, _points.get(i).longitude});
        }
        this.duration = _duration;
        this.distance = _distance;
        this.summary = formatSummary(_duration, _distance);
        this.northLat = ne.latitude;
        this.northLng = ne.longitude;
        this.southLat = sw.latitude;
        this.southLng = sw.longitude;
        this.wayName = way;
    }
}
