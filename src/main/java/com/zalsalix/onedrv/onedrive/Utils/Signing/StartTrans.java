package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.state.GlobalState;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.net.HttpRequest;
import app.param.e_2;
import app.param.l_2;

/**
 * Starts a payment transaction for a signing bill. run() posts one JSON request and returns the
 * work_id from the response.
 */
public class StartTrans extends ResultTask {
    private final String phone;
    private boolean isQrCode = false;
    private final int amount;
    @NonNull
    private final SigningBean signing;
    private SigningBean.SigningTask signingTask;
    private final SigningNegoBean nego;
    private String workId;
    private static final String url = "https://payment.example/paycmd/cgi/get.do/mid2PayHostGwRequest";

    public StartTrans(String workId, String phone, int amount, @NonNull SigningBean signing, SigningNegoBean nego, ResultListener listener) {
        super(listener);
        this.workId = workId;
        this.phone = phone;
        this.amount = amount;
        this.signing = signing;
        this.nego = nego;
    }

    /**
     * Only this constructor sets isQrCode. The other constructor leaves it false, so the QR-only
     * voucher fields are never sent through it.
     */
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

        e_2 gson = new e_2();

        l_2 body = new l_2();
        // A non-null nego overrides the amount argument with the negotiated price. The amount
        // argument is sent only when nego is null.
        body.s("amount", nego != null ? nego.getPrice() : amount);
        body.u("currency", "0");
        body.u("Qrid", GlobalState.routeId);
        body.u("encode", "0");
        body.u("akey", "");

        l_2 dispatch = new l_2();
        dispatch.u("phone", phone);
        dispatch.u("short_phone", phone);
        dispatch.u("source", "178driver");
        dispatch.u("os_type", "android");
        dispatch.u("dynamic_flag", "");
        // Longitude and latitude use the same filtered-or-raw choice, so the pair always comes
        // from one source.
        dispatch.s("user_x", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
        dispatch.s("user_y", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
        dispatch.u("user_gps_dt", GlobalState.lastAddress);
        dispatch.u("tokenFcm", GlobalState.lastChatText);
        body.r("dispatch", dispatch);

        l_2 voucher = new l_2();
        voucher.u("id", signing.getId());
        // Both fields follow nego. Without it they are "N" and empty; with it they are "Y" and the
        // same price sent as amount.
        voucher.u("nego", nego == null ? "N" : "Y");
        voucher.u("nego_fee", nego == null ? "" : String.valueOf(nego.getPrice()));
        voucher.u("depno", signing.getDepartment());
        voucher.u("pp_memo", "");
        voucher.u("reason", "");
        voucher.u("prj_id", "");

        // QR-code payments also send the member, the company and the first task's id. If the task
        // list is empty, taskId is left out rather than failing.
        if(isQrCode){
            voucher.u("member_id", phone);
            voucher.u("ppe_comid", signing.getCompanyId());

            if(signing.getTask().size()>0){
                voucher.u("taskId", signing.getTask().get(0).getId());
            }
        }

        voucher.u("bill_type", signing.getType());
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

        body.u("test_api", "N");
        body.u("work_id", workId);
        body.u("phone_verify", "1");


        String responseBody = new HttpRequest(url).setJsonBody(body).execute();
        l_2 response = (l_2) gson.h(responseBody, l_2.class);
        // Any status other than exactly "OK" throws, with the server's msg as the exception
        // message.
        if (!"OK".equals(response.x("status").h())) {
            throw new RuntimeException(response.x("msg").h());
        }

        // The id returned is the one in the response, not the workId passed in.
        return response.x("work_id").h();
    }
}
