package app.ui.policy;

import app.binding.TabWebBinding;

import app.state.GlobalState;

import reserve.BaseJsonFragment;

import logging.Logger2;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Shows the insurance policy web pages in a WebView, one page per tab.
 */
public class PolicyFragment extends BaseJsonFragment {

    private MainActivity activity;
    private TabWebBinding binding;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = TabWebBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.toolbar.title.setText("保險單");
        binding.toolbar.shareButton.setVisibility(View.GONE);
        binding.toolbar.helpButton.setVisibility(View.GONE);
        binding.toolbar.backButton.setOnClickListener(v -> onBackClick(v));

        // Besides configuring the WebView, this loads the initial policy page.
        setupWebView();

        // 設定 TabLayout 監聽
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Stops the page in progress first, so a slow load cannot finish over the newly chosen
            // tab. When tab.getPosition() is 0 the base policy page loads; any other value loads the update
            // page.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                binding.webView.stopLoading();
                String url = "";
                if (tab.getPosition() == 0) {
                    url = appendPinParameter("https://faq.service.example/policy");
                } else {
                    url = appendPinParameter("https://faq.service.example/policy/update");
                }
                binding.webView.loadUrl(url);
            }
        });
    }

    private void onBackClick(View view) {
        activity.goBack();
    }

    /**
     * 設定 WebView
     */
    private void setupWebView() {
        // Settings are applied before the client is attached and before the final loadUrl, so the
        // first page already uses them.
        WebSettings webSettings = binding.webView.getSettings();
        // The user agent is the WebView default followed by app name, version code and a fixed
        // string. For app_name Name and version code 12 it ends " Name/12/1.11.52".
        String userAgent = String.format("%s %s/%s/%s",
                webSettings.getUserAgentString(),
                getString(R.string.app_name),
                getString(R.string.app_version_code),
                "1.11.52");
        webSettings.setUserAgentString(userAgent);

        // JavaScript and DOM storage are on; saved passwords, form data and file access are off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE makes every load, tab switches included, bypass the cache.
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            PackageManager packageManager = context.getPackageManager();
                            android.content.pm.ResolveInfo info = packageManager.resolveActivity(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                            // A resolved activity is started; otherwise the WebView loads the
                            // "browser_fallback_url" extra. Either way the screen then goes back
                            // and the load is reported as handled.
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                            activity.goBack();
                            return true;
                        }
                    } catch (Exception e) {
                        // A parse or launch failure is only logged, and control falls to the
                        // default handling at the end.
                        Logger2.log(e);
                    }
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Plain web links get the default handling, which keeps them in this WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // Hand other schemes to an external app.
                    try {
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        externalIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        externalIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The external app opens in a new task. If no app can take the URL, the
                        // exception is logged and the URL falls to the default handling.
                        startActivity(externalIntent);
                        return true;
                    } catch (Exception e) {
                        Logger2.log(e);
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        String url = appendPinParameter("https://faq.service.example/policy");
        binding.webView.loadUrl(url);
    }

    private String appendPinParameter(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder reqParms = uri.buildUpon();
        reqParms.appendQueryParameter("Pin12", GlobalState.nickname);
        uri = reqParms.build();
        return uri.toString();
    }
}
