package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.net.HttpRequest;
import app.param.e_2;
import app.param.l_2;

/**
 * This variant of StartTrans has no signing or negotiation. Every voucher field is sent empty, and
 * amount is sent exactly as given.
 */
public class StartTransEntertain extends ResultTask {

    private final String phone;
    private final int amount;
    private String workId;
    private static final String url = "https://payment.example/paycmd/cgi/get.do/mid2PayHostGwRequest";

    public StartTransEntertain(String workId, String phone, int amount, ResultListener listener) {
        super(listener);
        this.workId = workId;
        this.phone = phone;
        this.amount = amount;

    }

    @Override
    public String run() {

        e_2 gson = new e_2();

        l_2 body = new l_2();
        body.s("amount", amount);
        body.u("currency", "0");
        body.u("Qrid", GlobalState.driverName);
        // Unlike StartTrans, encode is "2" here and Qrid comes from GlobalState.driverName instead
        // of routeId.
        body.u("encode", "2");
        body.u("akey", "");
        body.u("test_api", "N");
        body.u("work_id", workId);
        body.u("phone_verify", "1");

        l_2 dispatch = new l_2();
        dispatch.u("phone", phone);
        dispatch.u("short_phone",phone );
        // Only this variant adds group to the dispatch block.
        dispatch.u("group", GlobalState.deviceId);
        dispatch.u("source", "178driver");
        dispatch.u("os_type", "android");
        dispatch.u("dynamic_flag", "");
        // Same filtered-or-raw choice as in StartTrans, applied to both coordinates together.
        dispatch.s("user_x", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
        dispatch.s("user_y", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
        dispatch.u("user_gps_dt", GlobalState.lastAddress);
        dispatch.u("tokenFcm", GlobalState.lastChatText);
        body.r("dispatch", dispatch);

        l_2 voucher = new l_2();
        voucher.u("id", "");
        voucher.u("nego", "");
        voucher.u("nego_fee", "");
        voucher.u("depno", "");
        voucher.u("pp_memo", "");
        voucher.u("reason", "");
        voucher.u("prj_id", "");
        voucher.u("member_id", "");
        voucher.u("ppe_comid", "");
        voucher.u("bill_type", "");
        body.r("voucher", voucher);

        l_2 pay = new l_2();
        pay.u("pay_method", "4");
        pay.u("pay_method_v2", "");
        pay.u("tip", "0");
        pay.u("ver_e-wallet", "20220411");
        body.r("pay", pay);

        l_2 ccard = new l_2();
        ccard.u("card_no", "");
        ccard.u("card_no_4", "");
        ccard.u("card_no_6", "");
        ccard.u("card_type", "");
        ccard.u("cc_reward", "");
        ccard.u("cc_gw", "");
        body.r("ccard", ccard);

        l_2 coupon = new l_2();
        coupon.u("id", "");
        coupon.u("amt", "");
        coupon.u("callflag", "");
        body.r("coupon", coupon);


        String responseBody = new HttpRequest(url).setJsonBody(body).execute();
        l_2 response = (l_2) gson.h(responseBody, l_2.class);
        // A status other than exactly "OK" throws with msg. Otherwise the response's work_id is
        // returned.
        if (!"OK".equals(response.x("status").h())) {
            throw new RuntimeException(response.x("msg").h());
        }

        return response.x("work_id").h();
    }
}
