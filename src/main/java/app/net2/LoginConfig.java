package app.net2;

import org.json.JSONObject;

/**
 * The driver's login progress as the screens track it, and the callback of a login request.
 */
public abstract class LoginConfig {

    /** Passed between screens by ordinal, so the order of the entries must stay. */
    public enum LoginState {
        NO_LOGIN,
        WAIT_UPLOAD,
        WAIT_VERIFY,
        OPEN_FAILED,
        LOGIN_OK
    }

    /** Outcome of a login request. */
    public interface LoginCallback {
        /** The server answered with a login state label, e.g. "openOk". */
        void onState(String state);

        /** The request timed out. */
        void onError();

        /** The request failed or its answer could not be read. */
        void onFailure();

        void onSuccess();

        /** The server answered with an alert to show instead of logging in. */
        void onNoLoginAlert(JSONObject obj);
    }
}
