/*
 * Reads voucher picture urls, their HTML variants, a cancel-offset title and three lists of
 * LoginAdItem entries from one JSON object, using opt lookups so missing keys give empty strings
 * or empty lists instead of errors. The getters hand back those values, and getVouchers builds
 * items only for the non-empty urls.
 */
package app.log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

public class VoucherInfo {
    private String meterVoucher;
    private String fixVoucher;
    private String meterVoucherHtml;
    private String fixVoucherHtml;
    private String cancelOffsetTitle;
    private ArrayList payHelp;
    private ArrayList cancelBind;
    private ArrayList cancelOffset;
    public VoucherInfo(JSONObject json){
        this.meterVoucher = json.optString("paperVoucher_Meter");
        this.fixVoucher = json.optString("paperVoucher_Fix");
        this.meterVoucherHtml = json.optString("paperVoucher_Meter_Html");
        this.fixVoucherHtml = json.optString("paperVoucher_Fix_Html");
        this.cancelOffsetTitle = json.optString("CancelOffsetTitle");
        // A key that is absent or not an array gives null here, which parseItems turns into an
        // empty list.
        this.payHelp = parseItems(json.optJSONArray("pay_help"));
        this.cancelBind = parseItems(json.optJSONArray("cancelBind"));
        this.cancelOffset = parseItems(json.optJSONArray("cancelOffset"));
    }

    private ArrayList parseItems(JSONArray items){
        ArrayList itemsArray = new ArrayList();
        if(items != null) {
            for (int j = 0; j < items.length(); j++) {
                // An entry that is not an object is skipped; the others are still added in their
                // original order.
                try {
                    itemsArray.add(new LoginAdItem(items.getJSONObject(j)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return itemsArray;
    }

    public ArrayList getPayHelp() {
        // Returns the stored list itself, not a copy, as do the other list getters.
        return payHelp;
    }

    public ArrayList getCancelBind() {
        return cancelBind;
    }

    public ArrayList getCancelOffset() {
        return cancelOffset;
    }

    /**
     * The paper voucher pictures, meter voucher first then fix-fare voucher; an empty url is
     * left out.
     */
    public ArrayList getVouchers() {
        ArrayList vouchers = new ArrayList();
        // optString gave an empty string for a missing key, so isEmpty is enough to leave that
        // voucher out.
        if (!meterVoucher.isEmpty()) {
            vouchers.add(new LoginAdItem("", meterVoucher, ""));
        }
        if (!fixVoucher.isEmpty()) {
            vouchers.add(new LoginAdItem("", fixVoucher, ""));
        }
        return vouchers;
    }

    public String getFixVoucherHtml() {
        return fixVoucherHtml;
    }

    public String getMeterVoucherHtml() {
        return meterVoucherHtml;
    }
}
