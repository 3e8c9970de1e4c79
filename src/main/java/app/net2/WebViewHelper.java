package app.net2;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.state.GlobalState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared set-up of the app's web pages and the driver data they are posted.
 */
public abstract class WebViewHelper {

    /** Turns on JavaScript and DOM storage and keeps page links inside the WebView. */
    public static void setupWebView(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * The default POST body of a web page: the driver and app fields the login sends, read from
     * GlobalState when called.
     */
    public static JSONObject buildPayload(Context context) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mid", GlobalState.driverMid);
            payload.put("appVer", "1.11.52");
            payload.put("appCode", 1115213);
            payload.put("os_type", "android");
            payload.put("open_target", "");
            payload.put("drv_role", GlobalState.driverRole);
            payload.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            payload.put("virtualAppId", GlobalState.virtualAppId);
            payload.put("pin10", GlobalState.shiftId);
            payload.put("mvpn", GlobalState.driverMvpn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }
}
