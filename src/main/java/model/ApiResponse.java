/*
 * Holds a result code and message from an API call. Success means the code is exactly "0000", and
 * toString renders the object as JSON with Gson.
 */
package model;

import com.google.gson.GsonBuilder;

public class ApiResponse extends SerializableBase {

    protected String resultCode;
    protected String message;

    public ApiResponse(String resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Calling equals on the literal means a null code counts as failure instead of throwing.
        return "0000".equals(resultCode);
    }

    @Override
    public String toString() {
        // The date format applies only to Date fields, of which this class declares none.
        return new GsonBuilder()
                .setDateFormat("yyyyMMddHHmmss")
                .create()
                .toJson(this);
    }
}
