/*
 * Base for API tasks built on AbsTask. It gives subclasses one helper that reads a response body
 * as a JSON object and another that logs an exception and turns it into a user-facing message
 * chosen by the exception's type.
 */
package com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseApiTask extends AbsTask {

    protected static final int RESPONSE_CODE_200 = 200;
    protected static final int RESPONSE_CODE_500 = 500;

    public BaseApiTask(Context context) {
        super(context);
    }

    /**
     * Returns null when the body is missing, cannot be read or is not a JSON object. The error is
     * logged, not thrown, so callers must check for null.
     */
    protected JSONObject getResponseBodyJson(Response response) {
        JSONObject bodyJson = null;
        ResponseBody responseBody = response.body();
        if (responseBody != null){
            try {
                String bodyString = responseBody.string();
                bodyJson = new JSONObject(bodyString);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
        return bodyJson;
    }

    /**
     * JSONException is tested before IOException, and any other type gets the generic message.
     */
    protected String parserException(Exception e){
        Logger2.logException(e);
        String message;
        if (e instanceof JSONException){
            message = "回傳格式不符預期，請聯繫客服";
        }else if (e instanceof IOException){
            message = "請檢查是否有網路能力";
        }else{
            message = "非預期錯誤";
        }
        return message;
    }

    protected String parserException(String logMessage, Exception e){
        Logger2.logMessage(logMessage);
        return parserException(e);
    }

}
