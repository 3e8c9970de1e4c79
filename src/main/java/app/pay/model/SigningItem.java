/*
 * Builds a "signing" item from JSON. Every key read is required, so one missing key makes the
 * constructor throw JSONException. It carries the same texts as QrSigningItem plus the no-sign and
 * no-company alert messages, and its getters return several public fields unchanged.
 */
package app.pay.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SigningItem extends ItemBase implements Serializable {

	public String amountMessageCash;
	public String amountMessageQr;

	public String getPhone() {
		return phone;
	}

	public String phone;
	public String iconUrl;
	public String name;
	public String paymentInformation;

	public String paymentDetail;
	public String phoneMessage;
	public String waitPhoneMessage;
	public String phoneNavTitle;
	public String amountNavTitle;
	public String remarkOne;
	public String remarkTwo;


	public String getWaitPhoneMessage() {
		return waitPhoneMessage;
	}

	/**
	 * Both alert texts are required keys, but only noCompanyAlertMessage has a getter;
	 * noSignAlertMessage is reached through its public field.
	 */
	public String noCompanyAlertMessage;
	public String noSignAlertMessage;

	public String getAmountMessageCash() {
		return amountMessageCash;
	}

	public String getIconUrl() {
		return iconUrl;
	}


	public String getName() {
		return name;
	}

	public String getNoCompanyAlertMessage() {
		return noCompanyAlertMessage;
	}

	public String getPaymentInformation() {
		return paymentInformation;
	}


	public String getPhoneMessage() {
		return phoneMessage;
	}


	public SigningItem(JSONObject jsonObject) throws JSONException {
		itemType = "signing";
		// Id fills only itemId; unlike GeneratorItem there is no separate sourceId.
		itemId = jsonObject.getString("Id");
		iconUrl = jsonObject.getString("IconUrl");
		name = jsonObject.getString("Name");
		amountNavTitle = jsonObject.getString("AmountNavTitle");
		amountMessageCash = jsonObject.getString("AmountMessageCash");
		amountMessageQr = jsonObject.getString("AmountMessageQr");
		noSignAlertMessage = jsonObject.getString("NoSignAlertMessage");
		phoneNavTitle = jsonObject.getString("PhoneNavTitle");
		phoneMessage = jsonObject.getString("PhoneMessage");
		phone = jsonObject.getString("Phone");
		paymentInformation = jsonObject.getString("PaymentInformation");
		noCompanyAlertMessage = jsonObject.getString("NoCompanyAlertMessage");
		waitPhoneMessage = jsonObject.getString("WaitPhoneMessage");
		paymentDetail = jsonObject.getString("PaymentDetail");
		// Remarks are not read from JSON and always start as "".
		remarkOne = "";
		remarkTwo = "";
	}
}
