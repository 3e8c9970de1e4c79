/*
 * Sends one update for a trip's extra points as a GET request, carrying a command, a sequence
 * value and the current position, and reports the stop list that comes back. The constructor
 * builds the URL and may throw JSONException, and logBuildError logs such a failure with the work
 * id, command and sequence. doInBackground returns the body or the "network_error" marker.
 * onPostExecute stores the parsed list in GlobalState.notifyManager, then passes it to the
 * listener. On failure it passes a StopList built with false and -1 for network errors, or -2 for
 * parse errors.
 */
package app.net2;

import logging.Logger2;
import app.net.HttpGetRequest;
import app.state.GlobalState;
import app.trip.StopList;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPointTask extends AsyncTask<String, Void, String> {

    PointListener listener;
    String url;
    String workId;
    Exception error;

    public TripPointTask(String workId,String cmd,String seq,PointListener listener)throws JSONException {

        String api="https://ccwid.taxi-app.example/ccapp/cgi/get.do/updDtGetWidExtraPoint";

        Uri.Builder uri= Uri.parse(api).buildUpon();

        // gpsX is given the current longitude and gpsY the current latitude.
        JSONObject workJson=buildRequestJson(workId,seq,cmd,GlobalState.getCurrentLongitude(),GlobalState.getCurrentLatitude());

        uri.appendQueryParameter("json",workJson.toString());

        this.listener=listener;

        this.url=uri.toString();

        this.workId=workId;

    }

    private JSONObject buildRequestJson(String wid,String seq,String cmd,double gpsX, double gpsY)throws JSONException {

        JSONObject requestJson= new JSONObject();

        requestJson.put("work_id",wid);
        requestJson.put("seq",seq);
        requestJson.put("cmd",cmd);
        // Without a current position the stored fallback values are sent
        requestJson.put("gpsX",(gpsX==0)?GlobalState.latitudeText:Double.valueOf(gpsX));
        requestJson.put("gpsY",(gpsY==0)?GlobalState.longitudeText:Double.valueOf(gpsY));

        return requestJson;

    }

    public static void logBuildError(Throwable e,String wid,String cmd,String seq){

        Logger2.log("build Json Error");
        Logger2.log("wid:"+wid);
        Logger2.log("cmd:"+cmd);
        Logger2.log("seq:"+seq);
        Logger2.recordException(e);

    }

    /**
     * Both status and points must be present, or a JSONException sends the response to the -2
     * branch.
     */
    private StopList parseTripPoints(String result)throws JSONException{
        JSONObject json = new JSONObject(result);
        String status=json.getString("status");
        JSONArray pointsJsonArray=json.getJSONArray("points");
        return new StopList(pointsJsonArray,workId);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpGetRequest request=new HttpGetRequest(this.url);

        try {
            return request.execute();
        } catch (IOException e) {
            error=e;
        }

        return "network_error";
    }

    public void start(){
        execute();
    }

    /**
     * listener is called without a null check on every path, so it must be set.
     */
    @Override
    protected void onPostExecute(String result) {

        Log.d("MoreTripPointAPI","request:"+url);
        Log.d("MoreTripPointAPI","response:"+result);

        super.onPostExecute(result);

        if(result.equals("network_error")){

            error.printStackTrace();
            Logger2.log(this.url);
            Logger2.log("Status Code:-1");
            Logger2.recordException(error);

            listener.onPointsResult(new StopList(false, -1));
        }else {

            try {

                StopList stopList= parseTripPoints(result);

                // The route is stored under the work id before the listener is told.
                GlobalState.notifyManager.setRoute(workId,stopList);

                listener.onPointsResult(stopList);

            } catch (JSONException e) {

                e.printStackTrace();
                Logger2.log("Get More Trip Point API");
                Logger2.log("Status Code:-2");
                Logger2.log("Request:"+url);
                Logger2.log("Response:"+result);
                Logger2.recordException(e);

                listener.onPointsResult(new StopList(false, -2));

            }

        }



    }

    public interface PointListener{
        void onPointsResult(StopList pointList);
    }
}
