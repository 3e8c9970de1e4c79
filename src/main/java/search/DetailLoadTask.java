package search;

import android.os.AsyncTask;

import address.Address;
import address.PlaceInfo;
import app.useragent.ResultCallback;
import app.net.MultipartRequest;

import org.json.JSONObject;

public class DetailLoadTask extends AsyncTask{
    private PlaceInfo request;
    private ResultCallback listener;

    public DetailLoadTask(PlaceInfo place, ResultCallback listener) {
        this.request = place;
        this.listener = listener;
    }

    /**
     * paths is ignored; the URL comes from the PlaceInfo given to the constructor. Any request or
     * parse failure returns null.
     */
    protected Address loadDetail(String... paths) {
        MultipartRequest mr = new MultipartRequest();
        try {
            mr.setUrl(request.getDetailNext());
            mr.execute();
            return new Address(new JSONObject(mr.getResponse()), request.getPlaceId(), request.getProperty());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If the listener throws, it is called again with null, so it must accept null. A second throw
     * is not caught.
     */
    protected void deliverResult(Address address) {
        super.onPostExecute(address);
        if (listener != null) {
            try {
                listener.onResult(address);
            } catch (Exception ee) {
                listener.onResult(null);
            }
        }
    }

    /*
     * The system calls this to perform work in a worker thread and delivers
     * it the parameters given to AsyncTask.execute()
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return loadDetail((String[]) params);
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground()
     */
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Address) result);
    }
}
