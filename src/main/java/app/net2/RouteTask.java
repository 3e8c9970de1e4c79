/*
 * Fetches the navigation route for a fare by sending mid and fareid as a JSON PUT body, and turns
 * the reply into a RouteResult. doInBackground returns the raw body, or an empty string when the
 * call or the body build fails. When status is "OK", onPostExecute flattens every shape array into
 * shapePoints and turns each maneuver segment into a list of RoutePoint. Any reply that parses and
 * has a status reaches onSuccess; unreadable JSON or a missing status reaches onFail.
 */
package app.net2;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteTask extends AsyncTask<String, Void, String> {

    final private String url = "https://oneapi.taxi-app.example/oneWeb/cgi/get.do/estFareNavInfoGet";

    String fareId;
    String memberId;
    String debugInfo;

    ResultTask.ResultListener listener;

    /**
     * memberId and fareId are sent unchanged as the mid and fareid fields.
     */
    public RouteTask(String memberId, String fareId, ResultTask.ResultListener listener){
        this.memberId=memberId;
        this.fareId=fareId;
        this.listener=listener;
    }

    private JSONObject buildRequestBody()throws JSONException{
        JSONObject bodyJson=new JSONObject();
        bodyJson.put("mid",memberId);
        bodyJson.put("fareid",fareId);

        return bodyJson;
    }

    /**
     * Keeps a segment's points in order but drops interchange exits unless they end the segment.
     * The flag is true for interchange entries and for the last point. For example, flags none,
     * out, in, out give three points flagged false, true, true. A point that fails to parse is
     * skipped alone; a segment that isn't an array is skipped whole.
     */
    private ArrayList parseSegments(JSONArray segments){

        ArrayList<ArrayList<RoutePoint>> segmentTable= new ArrayList<>();

        for(int i=0;i<segments.length();i++){

            try {

                JSONArray segment=segments.getJSONArray(i);

                ArrayList<RoutePoint> points=new ArrayList<>();

                for(int j=0;j<segment.length();j++){

                    try {

                        boolean isICOut = false;

                        if(segment.getJSONObject(j).has("ic_flag") &&
                        segment.getJSONObject(j).getString("ic_flag").equals("out"))isICOut=true;

                        // Interchange exits are skipped, except for the last point of a segment
                        if(isICOut && j!=segment.length()-1)continue;

                        double latitude = segment.getJSONObject(j).getJSONObject("position").getDouble("latitude");

                        double longitude = segment.getJSONObject(j).getJSONObject("position").getDouble("longitude");

                        LatLng position = new LatLng(latitude, longitude);

                        boolean isICIn=false;

                        if(segment.getJSONObject(j).optString("ic_flag","").equals("in") || j==segment.length()-1) isICIn=true;

                        points.add(new RoutePoint(position,isICIn));

                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                segmentTable.add(points);

            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return segmentTable;
    }

    private ArrayList parseShape(JSONArray segment){
        ArrayList<LatLng> points= new ArrayList<>();

        for(int i=0;i<segment.length();i++){

            try {
                // Each entry is a "latitude,longitude" string, latitude first; for example
                // "35.5,139.7" becomes LatLng(35.5, 139.7).
                String[] pointText = segment.getString(i).split(",");

                double latitude = Double.valueOf(pointText[0]);
                double longitude = Double.valueOf(pointText[1]);

                LatLng point = new LatLng(latitude, longitude);
                points.add(point);

            }catch(JSONException e){}

        }

        return points;

    }

    @Override
    protected String doInBackground(String... params) {

        // The HttpUtils.BACKEND interceptor is added to every request, and the connect timeout is
        // the only timeout set, at five seconds.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(HttpUtils.BACKEND)
                .connectTimeout(5000L,TimeUnit.MILLISECONDS)
                .build();

        try {

            MediaType JSON = MediaType.get("application/json");
            RequestBody requestBody=RequestBody.create(JSON,buildRequestBody().toString());
            Request request = new Request.Builder().url(url).put(requestBody).addHeader("Content-Type","application/json").build();
            // The HTTP status code isn't checked; whatever body comes back is handed to
            // onPostExecute.
            Response response = client.newCall(request).execute();
            // debugInfo is set only after a reply arrives, so after a failed call the log shows
            // null for the request.
            debugInfo=url+"\nbody:"+requestBody.toString();
            return response.body().string();

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // An empty result makes the JSON parse in onPostExecute throw, so the listener's onFail
        // is called.
        return "";

    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("MoreTripRouteAPI","request:"+debugInfo);
        Log.d("MoreTripRouteAPI","response:"+result);

        ArrayList routeTables = new ArrayList();

        super.onPostExecute(result);

        try{

            RouteResult routeResult=new RouteResult();

            JSONObject routeJson= new JSONObject(result);
            String status=routeJson.getString("status");
            // A status other than OK still leads to onSuccess, with empty lists and fareId left
            // null.
            if(status.equals("OK")) {

                JSONArray routeSegments = routeJson.getJSONArray("maneuver");
                JSONArray shapePoints = routeJson.getJSONArray("shape");

                for(int i=0;i<shapePoints.length();i++) {
                    ArrayList points = parseShape(shapePoints.getJSONArray(i));
                    routeResult.shapePoints.addAll(points);
                }

                ArrayList segments = parseSegments(routeSegments);

                routeResult.segments.addAll(segments);

                routeResult.fareId=fareId;

            }

            listener.onSuccess(routeResult);

        }catch(JSONException e){
            e.printStackTrace();
            listener.onFail(e.getMessage());
        }
    }

    /**
     * An inner class, not static, so each instance belongs to a RouteTask; the getters hand out
     * the lists themselves, not copies.
     */
    public class RouteResult {

        ArrayList shapePoints;
        ArrayList segments;
        String fareId;

        public ArrayList getSegments() {
            return segments;
        }

        public ArrayList getShapePoints() {
            return shapePoints;
        }

        public RouteResult(){
            shapePoints= new ArrayList();
            segments = new ArrayList();
        }
    }

}
