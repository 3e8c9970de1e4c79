/*
 * Builds a "qr_signing" item from JSON. Every key is required and read as a string, so one missing
 * key throws JSONException and no item is produced. It carries the same texts as SigningItem
 * except the no-sign and no-company alerts, and getters return a few of the public fields.
 */
package app.pay.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QrSigningItem extends ItemBase implements Serializable {

	public String amountMessageCash;
	public String amountMessageQr;

	public String phone;
	public String iconUrl;
	public String name;
	public String paymentInformation;

	/**
	 * Returns the PaymentDetail text read in the constructor.
	 */
	public String getPaymentDetail() {
		return paymentDetail;
	}

	public String paymentDetail;
	public String phoneMessage;
	public String waitPhoneMessage;
	public String phoneNavTitle;
	public String amountNavTitle;
	public String remarkOne;
	public String remarkTwo;

    public String getIconUrl() {
        return iconUrl;
    }


    public String getName() {
		return name;
	}


    public String getPhoneMessage() {
		return phoneMessage;
	}


    public QrSigningItem(JSONObject jsonObject)
			throws JSONException {
		itemType = "qr_signing";
		itemId = jsonObject.getString("Id");
		iconUrl = jsonObject.getString("IconUrl");
		name = jsonObject.getString("Name");
		amountNavTitle = jsonObject.getString("AmountNavTitle");
		amountMessageCash = jsonObject.getString("AmountMessageCash");
		amountMessageQr = jsonObject.getString("AmountMessageQr");
		phoneNavTitle = jsonObject.getString("PhoneNavTitle");
		phoneMessage = jsonObject.getString("PhoneMessage");
		phone = jsonObject.getString("Phone");
		paymentInformation = jsonObject.getString("PaymentInformation");
		waitPhoneMessage = jsonObject.getString("WaitPhoneMessage");
		paymentDetail = jsonObject.getString("PaymentDetail");
		// Neither remark is read from JSON; both always start as empty strings.
		remarkOne = "";
		remarkTwo = "";
	}
}
