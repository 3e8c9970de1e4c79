/*
 * Posts a payment request to the same gateway as StartTrans, but without a signing voucher, and
 * returns the work_id from the reply. The amount is sent exactly as passed in, every voucher field
 * is empty, and the dispatch block also carries the fleet group from GlobalState. Location, FCM
 * token and driver id are read from GlobalState when run() executes, not when the object is built.
 * A status other than "OK" raises a RuntimeException that carries the server's msg.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.net2.DateFormats;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.net.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class StartTransEntertain extends ResultTask {

    private final String phone;
    private final int amount;
    private String workId;
    private static final String url = "https://payment.example/paycmd/cgi/get.do/mid2PayHostGwRequest";

    /**
     * This variant has no negotiation or QR case, so the constructor only records the work id,
     * phone and fare.
     */
    public StartTransEntertain(String workId, String phone, int amount, ResultListener listener) {
        super(listener);
        this.workId = workId;
        this.phone = phone;
        this.amount = amount;

    }

    @Override
    public String run() {

        Gson gson = new Gson();

        JsonObject body = new JsonObject();
        // No override applies here: an amount of 300 is sent as 300.
        body.addProperty("amount", amount);
        body.addProperty("currency", "0");
        body.addProperty("Qrid", GlobalState.driverMvpn);
        // Unlike StartTrans, encode is "2" here and Qrid comes from GlobalState.driverMvpn instead
        // of driverMid.
        body.addProperty("encode", "2");
        body.addProperty("akey", "");
        // These top-level keys go in before the nested blocks; Gson's JsonObject keeps insertion
        // order, so the serialized key order differs from StartTrans but the key set is the same.
        body.addProperty("test_api", "N");
        body.addProperty("work_id", workId);
        body.addProperty("phone_verify", "1");

        JsonObject dispatch = new JsonObject();
        dispatch.addProperty("phone", phone);
        dispatch.addProperty("short_phone",phone );
        // The fleet id is sent here, while StartTrans sends no group key.
        dispatch.addProperty("group", GlobalState.fleetId);
        dispatch.addProperty("source", "178driver");
        dispatch.addProperty("os_type", "android");
        dispatch.addProperty("dynamic_flag", "");
        // As in StartTrans, user_x is longitude and user_y is latitude, and both come from the
        // same filtered or raw source.
        dispatch.addProperty("user_x", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
        dispatch.addProperty("user_y", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
        dispatch.addProperty("user_gps_dt", DateFormats.formatDateTime());
        dispatch.addProperty("tokenFcm", GlobalState.fcmToken);
        body.add("dispatch", dispatch);

        // Every voucher key is present but empty, member_id and ppe_comid included, and no taskId
        // key is sent.
        JsonObject voucher = new JsonObject();
        voucher.addProperty("id", "");
        voucher.addProperty("nego", "");
        voucher.addProperty("nego_fee", "");
        voucher.addProperty("depno", "");
        voucher.addProperty("pp_memo", "");
        voucher.addProperty("reason", "");
        voucher.addProperty("prj_id", "");
        voucher.addProperty("member_id", "");
        voucher.addProperty("ppe_comid", "");
        voucher.addProperty("bill_type", "");
        body.add("voucher", voucher);

        JsonObject pay = new JsonObject();
        pay.addProperty("pay_method", "4");
        pay.addProperty("pay_method_v2", "");
        pay.addProperty("tip", "0");
        pay.addProperty("ver_e-wallet", "20220411");
        body.add("pay", pay);

        JsonObject ccard = new JsonObject();
        ccard.addProperty("card_no", "");
        ccard.addProperty("card_no_4", "");
        ccard.addProperty("card_no_6", "");
        ccard.addProperty("card_type", "");
        ccard.addProperty("cc_reward", "");
        ccard.addProperty("cc_gw", "");
        body.add("ccard", ccard);

        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", "");
        coupon.addProperty("amt", "");
        coupon.addProperty("callflag", "");
        body.add("coupon", coupon);


        // The request and the parsing of the reply match StartTrans, so a reply without a status
        // key fails with NullPointerException.
        String responseBody = new HttpRequest(url).postJson(body).getResponseBody();
        JsonObject response = (JsonObject) gson.fromJson(responseBody, JsonObject.class);
        if (!"OK".equals(response.get("status").getAsString())) {
            throw new RuntimeException(response.get("msg").getAsString());
        }

        // Returns the gateway's work_id, which may be used in place of the workId passed in.
        return response.get("work_id").getAsString();
    }
}
