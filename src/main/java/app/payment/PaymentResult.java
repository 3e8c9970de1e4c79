package app.payment;

import org.json.JSONObject;

/**
 * Reply to a charge through the passenger's pay id (TipFragment): status "WAIT" while the
 * passenger has not paid yet, "OK" once paid, any other status a failure with the server's text.
 */
public class PaymentResult {
    private final boolean success;
    private final String status;
    private final String message;

    /** success: the server answered the request (HTTP 2xx). */
    public PaymentResult(boolean success, JSONObject response) {
        this.success = success;
        status = response.optString("status", "ERR");
        // The reply's text, "msg" as in the other pay replies.
        message = response.optString("msg");
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
