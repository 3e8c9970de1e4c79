/*
 * Hosts a WebView whose root view and buttons are built once per fragment instance and reused
 * whenever the view is created again, while every onCreateView reapplies the settings and reloads
 * the page. The url comes from the "url" argument read in onAttach. loadWebPage tags the user
 * agent, configures the settings, installs a client that sends non-web links to other apps, then
 * loads url followed by driverMid. The three click listeners are built in the constructor and
 * attached in bindButtons: menu opens the settings tab, reload reruns loadWebPage, and back steps
 * through the WebView's own history.
 */
package reserve;

import logging.Logger2;
import app.state.GlobalState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Shows the page at url with driverMid appended, plus menu, reload and back buttons that keep
 * working each time the view is shown again.
 */
public class WebViewFragment extends Fragment {

    private final String TAG = WebViewFragment.class.getSimpleName();
    private WebView webView;
    private Activity activity;
    /**
     * Kept across view recreation so the same WebView, with its history and settings, is returned
     * again instead of inflating a new one.
     */
    private View rootView;
    /**
     * Stays null when no "url" argument exists, and string concatenation then starts the loaded
     * address with "null".
     */
    String url;

    TextView menuButton, reloadButton, backButton;
    View.OnClickListener menuClickListener, reloadClickListener, backClickListener;

    public WebViewFragment() {
        menuClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMenu();
            }
        };

        reloadClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadWebPage();
            }
        };

        backClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only navigates inside the page history; at the first page the button does
                // nothing and never leaves the fragment.
                if (webView.canGoBack()) webView.goBack();
            }
        };

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing or null "url" argument keeps any url already set.
            if (bundle.getString("url") != null) {
                this.url = bundle.getString("url");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated only on the first call; later calls skip this block, so buttons are bound
            // once.
            rootView = inflater.inflate(R.layout.fr_webview, container, false);
            webView = rootView.findViewById(R.id.webview);
            menuButton = rootView.findViewById(R.id.bt_menu);
            backButton = rootView.findViewById(R.id.bt_back);
            reloadButton = rootView.findViewById(R.id.bt_reload);

            bindButtons();

        }

        // Runs on every view creation, so returning to this fragment always reloads the page.
        loadWebPage();

        return rootView;
    }

    private void openMenu() {
        ((MainActivity) activity).pushTab(R.id.tab_settings);
    }

    private void bindButtons() {

        menuButton.setOnClickListener(menuClickListener);
        menuButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_menu_fg, 0, 0, 0);

        reloadButton.setOnClickListener(reloadClickListener);
        reloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reload_fg, 0, 0, 0);

        backButton.setOnClickListener(backClickListener);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_keyboard_arrow_left_24, 0, 0, 0);
    }

    private void loadWebPage() {
        WebSettings ws = webView.getSettings();
        // Because the same WebView is reused, the user agent read here may already carry the
        // suffix from an earlier load.
        String defaultUserAgent = ws.getUserAgentString();

        // The result is the agent read just above, a space, then app_id/os_id/1.11.52, unless it
        // already ends with that suffix.
        String appSuffix = String.format(" %s/%s/%s", getString(R.string.app_id), getString(R.string.os_id), "1.11.52");
        // Without the endsWith check, every reload would append the suffix once more to the same
        // WebView.
        if (!defaultUserAgent.endsWith(appSuffix)) ws.setUserAgentString(defaultUserAgent + appSuffix);

        ws.setJavaScriptEnabled(true);
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(true);
        // Every load, including the reload button, bypasses the cache and goes to the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Plain http and https links fall through to the default handling so the WebView
                // loads them itself. Other schemes such as tel: or mailto: go to an outside app
                // through a VIEW intent.
                if (!url.startsWith("intent://")) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            Logger2.logException(e);
                            // If no app can take the link, startActivity throws; the error is
                            // logged and default handling is used.
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector leaves only the action, data and
                        // browsable category to pick the target app.
                        intent.setComponent(null);
                        intent.setSelector(null);

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // A resolvable intent opens its app; otherwise the page's
                        // browser_fallback_url extra is loaded in this WebView.
                        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            view.loadUrl(fallbackUrl);
                        }
                        ((MainActivity) activity).goBack();
                        return true;
                    } catch (Exception e) {
                        Logger2.logException(e);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }
        });

        // driverMid is appended directly with no separator, so url must end where the id belongs.
        webView.loadUrl(url + GlobalState.driverMid);
    }
}
