/*
 * Interprets a payment status reply. Success needs state "succ" together with status "OK", and
 * waiting means state "start" whatever the status. Missing fields default to status "ERR" and
 * state "fail", so a reply lacking them is neither.
 */
package app.payment;

import org.json.JSONObject;

public class QrResult {

    private String qrCode = "";
    private String walletId = "";
    private boolean success = false;
    private boolean waiting = false;
    private String status = "";
    private String state = "";

    /**
     * walletId comes from the caller, not the reply, and a missing QR field gives "".
     */
    public QrResult(JSONObject response, String walletId){
        status = response.optString("status","ERR");
        state = response.optString("state","fail");
        this.qrCode = response.optString("QR","");
        this.walletId = walletId;
        success = (state.equals("succ") && status.equals("OK"));
        waiting = (state.equals("start"));
    }

    public String getQrCode(){
        return qrCode;
    }

    public String getWalletId(){
        return walletId;
    }

    public boolean isSuccess(){
        return success;
    }

    public boolean isWaiting(){
        return waiting;
    }

}
