/*
 * Provides a static handleResponse hook for a login callback and a JSON object; its body does
 * nothing.
 */
package app.net2;

import org.json.JSONObject;

public abstract class ResultHandler {
    public static void handleResponse(LoginConfig.LoginCallback callback, JSONObject json) {
    }
}
