/*
 * Fetches the fare, stops and related trip details for one work id with a GET request.
 * doInBackground returns the body, or the "network_error" marker after keeping the IOException in
 * error. onPostExecute parses the body with the private helpers, each of which re-parses the whole
 * string. It stores every piece in GlobalState.notifyManager under the work id and hands the
 * stops, fare and extra service to the listener. A network failure is reported as a StopList built
 * with false and -1, and a parse failure with -2, each alongside an empty OrderInfo and an empty
 * AdditionService.
 */
package app.net2;

import app.analytics.CommandFactory;
import logging.Logger2;
import app.net.HttpGetRequest;
import app.order.OrderInfo;
import app.state.GlobalState;
import app.trip.AdditionService;
import app.trip.BookingInfo;
import app.trip.MultipleFare;
import app.trip.OffsetInfo;
import app.trip.PayInfo;
import app.trip.StopList;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixFareTask extends AsyncTask<String, Void, String> {

    FixFareListener listener;
    String url;
    String workId;
    Exception error;

    public FixFareTask(String workId, FixFareListener listener) {

        // The request carries only the work_id object, URL-encoded into the json query parameter.
        String api = "https://ccwid.taxi-app.example/ccapp/cgi/get.do/getWidExtraPointsFixfare";

        Uri.Builder uri = Uri.parse(api).buildUpon();

        JSONObject workJson = buildWorkJson(workId);

        uri.appendQueryParameter("json", workJson.toString());

        this.listener = listener;
        this.url = uri.toString();
        this.workId = workId;

    }

    /**
     * A JSONException here is only printed, and the object is returned without work_id.
     */
    private JSONObject buildWorkJson(String workId) {

        JSONObject json = new JSONObject();

        try {
            json.put("work_id", workId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private AdditionService parseDphService(String result)throws JSONException{
        JSONObject json = new JSONObject(result);
        JSONObject dphSvcJson=json.optJSONObject("dph_svc");
        // A missing dph_svc object gives an empty AdditionService rather than an error.
        if(dphSvcJson==null){
            return new AdditionService();
        }else {
            return new AdditionService(workId,dphSvcJson);
        }
    }

    /**
     * Returns null when parsing fails; a missing book object is passed to BookingInfo as null.
     */
    private BookingInfo parseBook(String result){
        try {
            JSONObject json = new JSONObject(result);
            JSONObject bookJson = json.optJSONObject("book");
            return new BookingInfo(bookJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies fixFare.fareid into GlobalState.lastNotice; if either is missing, the error is
     * printed and the old value stays.
     */
    private void saveFixFareId(String result){
        try {
            JSONObject json = new JSONObject(result);
            JSONObject fixFareJson=json.getJSONObject("fixFare");
            GlobalState.lastNotice=fixFareJson.getString("fareid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private MultipleFare parseRideInfo(String result)throws JSONException{
        JSONObject json = new JSONObject(result);
        return new MultipleFare(workId,json);
    }

    private StopList parsePoints(String result)throws JSONException{
        JSONObject json = new JSONObject(result);
        JSONArray pointsJsonArray=json.getJSONArray("points");
        return new StopList(pointsJsonArray,workId);
    }

    /**
     * parsePaymentA and parsePaymentB read the same pay object into two different types; both
     * return null on any failure, and onPostExecute stores that null as is.
     */
    private OffsetInfo parsePaymentA(String result){
        try {
            JSONObject json = new JSONObject(result);
            JSONObject payJson = json.optJSONObject("pay");
            return new OffsetInfo(payJson);
        } catch (Exception e) {}

        return null;
    }

    private PayInfo parsePaymentB(String result){
        try {
            JSONObject json = new JSONObject(result);
            JSONObject payJson = json.optJSONObject("pay");
            return new PayInfo(payJson);
        } catch (Exception e) {}

        return null;
    }

    private JSONObject extractFixfareRequest(String result){
        try {
            JSONObject json = new JSONObject(result);
            JSONObject fixFareRequest=json.getJSONObject("fixfare_request");
            return fixFareRequest;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exceptions are swallowed and an empty OrderInfo is returned, so a missing fixFare object
     * does not reach onPostExecute's error branch through this method. GlobalState.orderInfo must
     * be set, because its isApp is copied and only JSONException is caught.
     */
    private OrderInfo parseFixFare(String result) {
        OrderInfo fareInfo = new OrderInfo();
        try {
            JSONObject json = new JSONObject(result);
            JSONObject fixFareJSON=json.getJSONObject("fixFare");
            fareInfo = new OrderInfo(fixFareJSON);
            fareInfo.prepare();
            fareInfo.isApp = GlobalState.orderInfo.isApp;
            fareInfo.hasUpdate=true;
            // The broadcast message is only shown once, while none is stored yet
            if((GlobalState.lastMessage==null || GlobalState.lastMessage.length()==0) && json.optString("bcx_msg").length()!=0){
                GlobalState.lastMessage= json.optString("bcx_msg");
                EventBus eventBus= EventBus.getDefault();
                eventBus.post(CommandFactory.buildSts());
                eventBus.post(CommandFactory.buildAddMsg("\u203b"+GlobalState.lastMessage,"dph"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fareInfo;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpGetRequest request = new HttpGetRequest(this.url);

        try {
            return request.execute();
        } catch (IOException e) {
            error = e;
        }

        return "network_error";
    }

    /**
     * Runs the task with no parameters; doInBackground ignores them and uses the URL built in the
     * constructor.
     */
    public void start() {
        execute();
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("MoreTripInfoAndFare","request:"+url);

        Log.d("MoreTripInfoAndFare","response:"+result);

        super.onPostExecute(result);

        // The marker string tells a network failure apart from a body; error was set in
        // doInBackground on that same path.
        if(result.equals("network_error")){

            error.printStackTrace();
            Logger2.log(this.url);
            Logger2.log("Status Code:-1");
            Logger2.recordException(error);

            if(listener!=null){
                listener.onFixFareResult(new StopList(false,-1),new OrderInfo(),new AdditionService());
            }
            
        }else {

            try {
                StopList stopList = parsePoints(result);
                // Reads fixFare again only so that a missing object throws here and sends the
                // response to the -2 branch, since parseFixFare swallows that failure.
                new JSONObject(result).getJSONObject("fixFare");
                OrderInfo fixFare = parseFixFare(result);
                AdditionService dphSvc = parseDphService(result);
                MultipleFare rideInfo = parseRideInfo(result);
                // These values override what parseFixFare set. isApp comes from the response
                // instead of orderInfo, hasUpdate comes from fixFare_udt instead of true, and
                // prepare runs a second time.
                fixFare.prepare();
                fixFare.isApp = isApp(result);
                fixFare.hasUpdate = hasFixFareUdt(result);
                // From here on, failures inside the helpers don't abort the parse: they are
                // printed or give null, and those nulls are stored in notifyManager.
                saveFixFareId(result);
                OffsetInfo offset = parsePaymentA(result);
                PayInfo pay = parsePaymentB(result);
                JSONObject fixFareRequest=extractFixfareRequest(result);
                BookingInfo book=parseBook(result);
                // Everything is stored before the listener runs, so notifyManager already holds
                // this work id's data when the callback happens.
                GlobalState.notifyManager.setRoute(workId, stopList);
                GlobalState.notifyManager.setFare(workId, fixFare);
                GlobalState.notifyManager.setMultiFare(workId, rideInfo);
                GlobalState.notifyManager.setAddition(workId, dphSvc);
                GlobalState.notifyManager.setOffsetInfo(workId, offset);
                GlobalState.notifyManager.setPayInfo(workId, pay);
                GlobalState.notifyManager.setExtra(workId, fixFareRequest);
                GlobalState.notifyManager.setBooking(workId, book);

                // The sts command is posted only when a listener is present.
                if(listener!=null){
                    listener.onFixFareResult(stopList, fixFare, dphSvc);
                    EventBus eventBus= EventBus.getDefault();
                    eventBus.post(CommandFactory.buildSts());
                }

            } catch (JSONException e) {

                e.printStackTrace();
                Logger2.log("Get More Trip Info API");
                Logger2.log("Status Code:-2");
                Logger2.log("Request:"+url);
                Logger2.log("Response:"+result);
                Logger2.recordException(e);

                if(listener!=null){
                    listener.onFixFareResult(new StopList(false,-2),new OrderInfo(),new AdditionService());
                }

            }
        }
    }


    public interface FixFareListener {
        void onFixFareResult(StopList points,OrderInfo fixFare,AdditionService dphService);
    }

    /**
     * True only when isApp is the string "1"; a missing key throws JSONException, which fails the
     * whole parse.
     */
    public boolean isApp(String result) throws JSONException{
        JSONObject root = new JSONObject(result);
        return root.getString("isApp").equals("1");
    }

    /**
     * True when fixFare_udt is any non-empty string; a missing key throws as well.
     */
    public boolean hasFixFareUdt(String result) throws JSONException {
        JSONObject root = new JSONObject(result);
        return root.getString("fixFare_udt").length() != 0;
    }


}
