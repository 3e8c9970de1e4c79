/*
 * Base for background route requests. It stores the origin, destination and listener, plus the
 * parsed route fields that each provider subclass fills in. create picks the provider from
 * GlobalState, and executeInBackground runs the task on its own thread. Set the origin and
 * destination before executing, since subclasses read them in the background.
 */
package route;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RouteTask extends AsyncTask{
    AsyncTaskCallback listener;
    Context context;
    String originLat, originLng, destLat, destLng;
    /**
     * Starts as an empty RouteInfo, with -1 distance and duration and no bounds, until a parse
     * replaces it.
     */
    RouteInfo routeInfo = new RouteInfo();
    ArrayList<LatLng> points = new ArrayList<>();
    LatLng northEast, southWest;
    /**
     * -1 means not yet parsed.
     */
    int duration = -1, distance = -1;
    boolean cancelled = false;
    String distanceText;

    public RouteTask(Context context, AsyncTaskCallback callback) {
        this.context = context;
        this.listener = callback;
    }

    public static RouteTask create(Context context, AsyncTaskCallback callback ){
        if ("0".equals(GlobalState.memberId)) {
            return new GoogleRouteTask(context, callback);
        } else if ("1".equals(GlobalState.memberId)) {
            return new HereRouteTask(context, callback);
        } else if ("2".equals(GlobalState.memberId)) {
            //mid driverMid 奇數使用OSM，偶數使用HERE
            int mid = (int)GlobalState.driverMid.charAt(GlobalState.driverMid.length()-1) & 1;
            return (mid == 1)?new OsmRouteTask(context, callback) : new HereRouteTask(context, callback);
        } else if ("3".equals(GlobalState.memberId)) {
            return new OsmRouteTask(context, callback);
        } else {
            // Any other memberId, including null, also gives OSM.
            return new OsmRouteTask(context, callback);
        }
    }

    public void executeInBackground(){
        // Each call uses a new single-thread executor. shutdown lets the queued task finish and
        // then frees the thread. An AsyncTask runs only once, so a second call throws.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        super.executeOnExecutor(executor, new Void[0]);
        executor.shutdown();
    }

    public int getDuration(){
        return this.duration;
    }

    public void setDestination(LatLng location){
        this.destLat = String.valueOf(location.latitude);
        this.destLng = String.valueOf(location.longitude);
    }

    public void setDestinationCoords(String lat, String lng){
        this.destLat = lat;
        this.destLng = lng;
    }

    public void setOrigin(LatLng location){
        this.originLat = String.valueOf(location.latitude);
        this.originLng = String.valueOf(location.longitude);
    }

    public void setOriginCoords(String lat, String lng){
        this.originLat = lat;
        this.originLng = lng;
    }
}
