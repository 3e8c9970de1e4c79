/*
 * Holds one negotiation entry that Gson reads from the pkt_json array in GetSigningNego: the on
 * and off addresses, an integer price, two memo texts, the company id and a serial number.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class SigningNegoBean implements Serializable {

    @SerializedName("on_addr")
    private final String onAddr;

    @SerializedName("of_addr")
    private final String offAddr;

    /**
     * Because price is an int, Gson fails with an exception on a fractional number such as 1.5.
     */
    @SerializedName("price")
    private final int price;

    @SerializedName("nego_memo")
    private final String memo;

    @SerializedName("drv_memo")
    private final String drvMemo;

    @SerializedName("ppe_comid")
    private final String companyId;

    /**
     * The reply key sn is exposed through getNegoSn.
     */
    @SerializedName("sn")
    private final int negoSn;


    /**
     * Not called in the shown code; Gson builds instances and fills the final fields by their
     * serialized names.
     */
    private SigningNegoBean(String onAddr, String offAddr, int price, String memo, String drvMemo, String companyId, int negoSn) {
        this.onAddr = onAddr;
        this.offAddr = offAddr;
        this.price = price;
        this.memo = memo;
        this.drvMemo = drvMemo;
        this.companyId = companyId;
        this.negoSn = negoSn;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getDrvMemo() {
        return drvMemo;
    }

    public String getMemo() {
        return memo;
    }

    public int getNegoSn() {
        return negoSn;
    }

    public String getOffAddr() {
        return offAddr;
    }

    public String getOnAddr() {
        return onAddr;
    }

    public int getPrice() {
        return price;
    }

}
