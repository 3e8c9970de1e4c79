/*
 * Builds the JSON payload for a signing-voucher payment on the payment gateway, posts it, and
 * returns the work_id that the gateway sends back. The payment fields come from the SigningBean,
 * the optional negotiation, the constructor arguments, and driver data read from GlobalState at
 * run time, such as location, FCM token and driver id. The isQrCode flag decides whether the
 * voucher also carries the member, company and first-task ids. A reply whose status is not "OK"
 * ends run() with a RuntimeException that carries the server's msg text.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.net2.DateFormats;
import app.state.GlobalState;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.net.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class StartTrans extends ResultTask {
    private final String phone;
    /**
     * Defaults to false, so objects built with the shorter constructor never send member_id,
     * ppe_comid or taskId.
     */
    private boolean isQrCode = false;
    private final int amount;
    @NonNull
    private final SigningBean signing;
    private SigningBean.SigningTask signingTask;
    /**
     * May be null; when present its price replaces amount and the voucher is marked as negotiated.
     */
    private final SigningNegoBean nego;
    private String workId;
    private static final String url = "https://payment.example/paycmd/cgi/get.do/mid2PayHostGwRequest";

    /**
     * Leaves isQrCode false and signingTask null.
     */
    public StartTrans(String workId, String phone, int amount, @NonNull SigningBean signing, SigningNegoBean nego, ResultListener listener) {
        super(listener);
        this.workId = workId;
        this.phone = phone;
        this.amount = amount;
        this.signing = signing;
        this.nego = nego;
    }

    public StartTrans(String workId, boolean isQrCode, String phone, int amount, @NonNull SigningBean signing, SigningNegoBean nego, SigningBean.SigningTask signingTask, ResultListener listener) {
        super(listener);
        this.workId = workId;
        this.phone = phone;
        this.amount = amount;
        this.signing = signing;
        this.signingTask = signingTask;
        this.nego = nego;
        this.isQrCode = isQrCode;
    }

    @Override
    public String run() {

        Gson gson = new Gson();

        JsonObject body = new JsonObject();
        // A negotiated price wins over the fare passed in: with amount 300 and a nego price of
        // 350, the body sends 350.
        body.addProperty("amount", nego != null ? nego.getPrice() : amount);
        body.addProperty("currency", "0");
        body.addProperty("Qrid", GlobalState.driverMid);
        body.addProperty("encode", "0");
        body.addProperty("akey", "");

        JsonObject dispatch = new JsonObject();
        dispatch.addProperty("phone", phone);
        dispatch.addProperty("short_phone", phone);
        dispatch.addProperty("source", "178driver");
        dispatch.addProperty("os_type", "android");
        dispatch.addProperty("dynamic_flag", "");
        // user_x carries longitude and user_y carries latitude, and
        // GlobalState.useFilteredLocation picks the filtered or the raw fix for both, so the pair
        // never mixes sources.
        dispatch.addProperty("user_x", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
        dispatch.addProperty("user_y", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
        dispatch.addProperty("user_gps_dt", DateFormats.formatDateTime());
        dispatch.addProperty("tokenFcm", GlobalState.fcmToken);
        body.add("dispatch", dispatch);

        JsonObject voucher = new JsonObject();
        voucher.addProperty("id", signing.getId());
        voucher.addProperty("nego", nego == null ? "N" : "Y");
        // Stays consistent with the nego flag: "N" goes with an empty fee, and "Y" goes with the
        // price as a string, for example "350".
        voucher.addProperty("nego_fee", nego == null ? "" : String.valueOf(nego.getPrice()));
        voucher.addProperty("depno", signing.getDepartment());
        voucher.addProperty("pp_memo", "");
        voucher.addProperty("reason", "");
        voucher.addProperty("prj_id", "");

        // Only QR-code payments identify the member by phone and send the signing company.
        if(isQrCode){
            voucher.addProperty("member_id", phone);
            voucher.addProperty("ppe_comid", signing.getCompanyId());

            // Guards against an empty task list; when tasks exist, only the first task's id is
            // sent.
            if(signing.getTask().size()>0){
                voucher.addProperty("taskId", signing.getTask().get(0).getId());
            }
        }

        voucher.addProperty("bill_type", signing.getType());
        body.add("voucher", voucher);

        JsonObject pay = new JsonObject();
        pay.addProperty("pay_method", "4");
        pay.addProperty("pay_method_v2", "");
        pay.addProperty("tip", "0");
        pay.addProperty("ver_e-wallet", "20220411");
        body.add("pay", pay);

        // The card and coupon blocks are always sent with every field empty.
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

        body.addProperty("test_api", "N");
        body.addProperty("work_id", workId);
        body.addProperty("phone_verify", "1");


        // The reply body is parsed straight into a JsonObject; if the status key is absent, get
        // returns null and the next line throws NullPointerException instead of the
        // message-carrying exception.
        String responseBody = new HttpRequest(url).postJson(body).getResponseBody();
        JsonObject response = (JsonObject) gson.fromJson(responseBody, JsonObject.class);
        if (!"OK".equals(response.get("status").getAsString())) {
            throw new RuntimeException(response.get("msg").getAsString());
        }

        // The result is the work_id taken from the reply, not the workId field that was sent.
        return response.get("work_id").getAsString();
    }
}
