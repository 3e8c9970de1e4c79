package result;

import android.content.Intent;

import model.ApiResponse;

/**
 * Stand-in for the payment SDK's result reader: turns the result Intent of request 100
 * (CashQrFragment) into an ApiResponse.
 */
public final class ResultParser {
    public static ApiResponse parse(Intent data) {
        // The extras "resultCode" and "message" are ApiResponse's fields; no result is a failure.
        if (data == null) return new ApiResponse(null, "交易失敗！");
        return new ApiResponse(data.getStringExtra("resultCode"), data.getStringExtra("message"));
    }
}
