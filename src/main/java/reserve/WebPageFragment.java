/*
 * Shows a titled web page in a WebView with close, back and reload buttons, and the "method"
 * argument decides how the page is loaded. onAttach copies the arguments into fields, and
 * onCreateView inflates the layout once and calls loadPage on every view creation. loadPage
 * configures the settings and installs the link handler. It then posts data, loads a URL with
 * placeholders filled from GlobalState, or fetches HTML through PaymentRequestTask and shows it.
 * Closing goes back to the host through LifecycleListener, either clearing its UI or resetting it,
 * depending on needPopToRoot.
 */
package reserve;

import app.state.GlobalState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.nio.charset.StandardCharsets;

import app.support.LifecycleListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.StringUtils;

import logging.Logger2;

public class WebPageFragment extends Fragment {
    TextView closeButton;
    TextView backButton;
    TextView reloadButton;
    private View rootView;
    private WebView webView;
    private Activity hostActivity;
    private String url;
    private String title;

    private TextView titleView;
    private String method;
    private String postData;
    /**
     * Read from the "zoomControl" argument with a default of false; loadPage uses it to decide
     * setSupportZoom.
     */
    private boolean zoomControl;

    /**
     * When true, closing calls clearUi on the host instead of onReset.
     */
    private boolean needPopToRoot;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        hostActivity = (Activity) context;

        Bundle arguments = getArguments();
        // Arguments are read only when a "url" string is present. Otherwise every field keeps its
        // default, and a null method matches no branch in loadPage, so no page is loaded.
        if (arguments != null && arguments.getString("url") != null) {
            title = arguments.getString("title");
            url = arguments.getString("url");
            method = arguments.getString("method");
            postData = arguments.getString("postData");
            zoomControl = arguments.getBoolean("zoomControl", false);
            needPopToRoot = arguments.getBoolean("needPopToRoot", false);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built and the buttons are bound only once. The title and the page load below
        // run again each time the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
            webView = rootView.findViewById(R.id.webview);
            closeButton = rootView.findViewById(R.id.btn_close);
            backButton = rootView.findViewById(R.id.btn_back);
            reloadButton = rootView.findViewById(R.id.btn_reload);
            titleView = rootView.findViewById(R.id.title_view);
            bindButtons();
        }
        titleView.setText(title);
        loadPage();
        return rootView;
    }

    /**
     * Builds the "API" request body used when postData is "DEFAULT":
     * {"info":{"os":...,"appId":"178driver",...},"uuid":"..."}. A null GlobalState value removes its
     * key instead of storing null. A JSONException leaves the object partly filled.
     */
    private JSONObject buildApiParams() {
        JSONObject params = new JSONObject();
        JSONObject infoParams = new JSONObject();

        try {
            infoParams.put("os", ResourceUtils.getString(hostActivity, R.string.param_os));
            infoParams.put("appCode", String.valueOf(1115213));
            infoParams.put("appVer", "1.11.52");
            infoParams.put("openTarget", "");
            infoParams.put("appId", "178driver");
            infoParams.put("vOpenTarget", GlobalState.virtualOpenTarget);
            infoParams.put("vAppId", GlobalState.virtualAppId);
            infoParams.put("mid", GlobalState.driverMid);
            infoParams.put("carNo", GlobalState.carNo);
            infoParams.put("noMeter", GlobalState.newOrderFlag);
            infoParams.put("gprsno", GlobalState.gprsNo);
            infoParams.put("applicant", GlobalState.accountName);
            infoParams.put("mvpn", GlobalState.driverMvpn);
            infoParams.put("drvRole", GlobalState.driverRole);
            infoParams.put("pin12", GlobalState.nickname);
            infoParams.put("drvSet", GlobalState.billingCode);
            infoParams.put("pin10", GlobalState.shiftId);
            infoParams.put("teamRole", GlobalState.contactName);
            infoParams.put("fleet", GlobalState.fleetId);
            // gpsy carries the latitude and gpsx the longitude, and both are sent as strings.
            infoParams.put("gpsy", String.valueOf(GlobalState.getCurrentLatitude()));
            infoParams.put("gpsx", String.valueOf(GlobalState.getCurrentLongitude()));

            params.put("info", infoParams);
            // The UUID is read from the same preferences as the other stored variables, with ""
            // passed as the default.
            params.put("uuid", PrefsHelper.readString(hostActivity, PrefsHelper.dphVarsPrefs, "UUID", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.error(e.getMessage());
        }

        return params;
    }

    /**
     * A host that is not a LifecycleListener gets no call at all, so in that case the close button
     * has no effect.
     */
    private void closeHost() {
        if (needPopToRoot && (hostActivity instanceof LifecycleListener)) {
            var listener = (LifecycleListener) hostActivity;
            listener.clearUi();
        } else {
            if (hostActivity instanceof LifecycleListener) {
                var listener = (LifecycleListener) hostActivity;
                listener.onReset();
            }
        }
    }

    View.OnClickListener closeClickListener = view -> {
        onCloseClick(view);
    };

    View.OnClickListener reloadClickListener = view -> {
        onReloadClick(view);
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    };

    private void onCloseClick(View v) {
        closeHost();
    }

    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    private void onReloadClick(View v) {
        loadPage();
    }

    private String replacePlaceholders(String input) {
        return input
                .replaceAll("%%openTarget%%", "")
                .replaceAll("%%appId%%", "178driver")
                .replace("%%vOpenTarget%%", StringUtils.orEmpty(GlobalState.virtualOpenTarget))
                .replace("%%vAppId%%", StringUtils.orEmpty(GlobalState.virtualAppId))
                .replace("%%drvRole%%", StringUtils.orEmpty(GlobalState.driverRole))
                .replace("%%drvSet%%", StringUtils.orEmpty(GlobalState.billingCode))
                .replace("%%mid%%", StringUtils.orEmpty(GlobalState.driverMid))
                .replace("%%gprsno%%", StringUtils.orEmpty(GlobalState.gprsNo))
                .replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn))
                .replace("%%carNo%%", StringUtils.orEmpty(GlobalState.carNo))
                .replace("%%fleet%%", StringUtils.orEmpty(GlobalState.fleetId))
                .replace("%%pin10%%", StringUtils.orEmpty(GlobalState.shiftId))
                .replace("%%pin12%%", StringUtils.orEmpty(GlobalState.nickname))
                .replaceAll("%%os%%", "android")
                .replace("%%applicant%%", StringUtils.orEmpty(GlobalState.accountName))
                .replaceAll("%%appVer%%", "1.11.52")
                .replaceAll("%%appCode%%", String.valueOf(1115213));
    }

    private void bindButtons() {
        closeButton.setOnClickListener(closeClickListener);
        closeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_list_r, 0, 0, 0);
        reloadButton.setOnClickListener(reloadClickListener);
        reloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_down_g, 0, 0, 0);
        backButton.setOnClickListener(backClickListener);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_left_g, 0, 0, 0);
    }

    /**
     * Called from onCreateView and from the reload button, so every call reapplies the settings
     * and the client and then loads the page again.
     */
    protected void loadPage() {
        {
            WebSettings webSettings = webView.getSettings();

            String originalUserAgent = webSettings.getUserAgentString();
            String customUserAgent = getString(R.string.abbr_company_name) + "/" + getString(R.string.abbr_app_name) + "/" + "1.11.52";
            String combinedUserAgent = String.format("%s %s", originalUserAgent, customUserAgent);

            // loadPage runs repeatedly, and the suffix check keeps the custom part from being
            // appended to an already combined user agent.
            if (!originalUserAgent.endsWith(" " + customUserAgent)) webSettings.setUserAgentString(combinedUserAgent);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(false);
            // Zoom support depends on the zoomControl argument, while the built-in zoom controls
            // are always enabled.
            webSettings.setSupportZoom(zoomControl);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

                if (!urlNewString.startsWith("intent://")) {
                    if (urlNewString.startsWith("http://") || urlNewString.startsWith("https://")) {
                        return super.shouldOverrideUrlLoading(view, urlNewString);
                    }

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Logger2.exception(e);
                    }
                } else {
                    try {
                        Context context = view.getContext();
                        // Convert the incoming uri to intent
                        Intent intent = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            restrictToBrowsable(intent);
                            // Try to get the activity that can open the intent
                            PackageManager packageManager = context.getPackageManager();
                            // With MATCH_DEFAULT_ONLY, only activities that accept the default
                            // category count. When none matches, the link's browser_fallback_url
                            // extra is loaded in this WebView instead.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                            // The host is reset in both cases, whether another app was launched or
                            // the fallback was loaded.
                            if (hostActivity instanceof LifecycleListener) {
                                var listener = (LifecycleListener) hostActivity;
                                listener.onReset();
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        Logger2.exception(e);
                    }
                }

                return super.shouldOverrideUrlLoading(view, urlNewString);
            }
        });

        // "POST" sends postData as UTF-8 bytes to url, with no placeholder replacement. "GET" and
        // "GET_WITH_REPLACE_DATA" both fill the placeholders and load the URL. "API" builds a JSON
        // body and passes url to PaymentRequestTask. Any other method value loads nothing.
        if ("POST".equals(method)) {
            webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            String newUrl = replacePlaceholders(url);
            webView.loadUrl(newUrl);
        } else if ("GET_WITH_REPLACE_DATA".equals(method)) {
            String newUrl = replacePlaceholders(url);
            webView.loadUrl(newUrl);
        } else if ("API".equals(method)) {
            JSONObject params = null;
            // "DEFAULT" builds the body from GlobalState. Any other value is parsed as JSON, and
            // if parsing fails, params stays null and is still passed to the task.
            if (postData.equals("DEFAULT")) {
                params = buildApiParams();
            } else {
                try {
                    params = new JSONObject(postData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            PaymentRequestTask task = new PaymentRequestTask(hostActivity, url, params, new AsyncTaskCallback() {
                @Override
                public void onSuccess(Object data) {
                    String html = (String) data;
                    showHtml(html);
                }

                @Override
                public void onFail(String msg) {

                }

                public void showHtml(String html) {
                    // Using url as the base URL makes relative links and resources in the returned
                    // HTML resolve against the requested address.
                    webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", "");
                }
            });
            task.execute();
        }
    }
}
