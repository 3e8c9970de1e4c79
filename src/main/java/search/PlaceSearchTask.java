/*
 * Runs a place text search as an AsyncTask. On the worker thread, the query is added as the "Text"
 * parameter of the search URL, the request is executed, and "Results" is parsed into PlaceInfo
 * objects. onPostExecute then passes the list to the listener on the UI thread. Failures inside
 * the search produce an empty list, not an error.
 */
package search;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import address.PlaceInfo;
import app.useragent.ResultCallback;
import app.net.MultipartRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlaceSearchTask extends AsyncTask{
    private ResultCallback listener;
    /**
     * This is the base address that the Text parameter is appended to.
     */
    private String searchUrl = "https://maps.example/api/place/v4.0/search";

    public PlaceSearchTask(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * This is an inner, non-static class, so creating one needs an enclosing task: task.new
     * PlaceQuery(text).
     */
    public class PlaceQuery {
        private String text;

        public PlaceQuery(String text) {
            this.text = text;
        }
    }


    protected ArrayList<PlaceInfo> searchPlaces(PlaceQuery... params) {
        MultipartRequest mr = new MultipartRequest();
        try {
            // Only the first query is used. Passing none throws inside the try, and the result is
            // an empty list.
            PlaceQuery query = params[0];
            JSONObject jobj;
            Uri.Builder uriBld = Uri.parse(searchUrl).buildUpon();
            uriBld.appendQueryParameter("Text", query.text);
            mr.setUrl(uriBld.toString());
            mr.execute();
            Log.i("checkAutoReq", uriBld.toString());
            jobj = new JSONObject(mr.getResponse());
            ArrayList<PlaceInfo> al = PlaceInfo.parseList(jobj.getJSONArray("Results"));
            try {
                // With no results, one placeholder built from the query text and "NoResultsNext"
                // is added; if that field is missing, the list stays empty.
                if (al.size() == 0)
                    al.add(new PlaceInfo(query.text, jobj.getString("NoResultsNext")));
            } catch (Exception ex) {
             // ignore
            }
            return al;
        } catch (Exception e) {
            // Any failure returns an empty list, which the listener cannot tell apart from a
            // search with no results.
            return new ArrayList<>();
        }
    }


    protected void deliverResult(ArrayList<PlaceInfo> places) {
        // This calls the base AsyncTask.onPostExecute directly, not the override, so deliverResult
        // is not entered again.
        super.onPostExecute(places);
        if (listener != null) {
            listener.onResult(places);
        }
    }

    /*
     * The system calls this to perform work in a worker thread and delivers
     * it the parameters given to AsyncTask.execute()
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // execute must be given PlaceQuery arguments; other types fail this cast outside the try
        // block.
        return searchPlaces((PlaceQuery[]) params);
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground()
     */
    @Override
    protected void onPostExecute(Object result) {
        // The unchecked cast relies on searchPlaces always returning an ArrayList, which each path
        // in it does.
        deliverResult((ArrayList<PlaceInfo>) result);
    }
}
