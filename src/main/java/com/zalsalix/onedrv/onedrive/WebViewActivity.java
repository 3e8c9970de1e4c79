package com.zalsalix.onedrv.onedrive;

import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity {

    private android.webkit.WebView webView;
    TextView backButton;
    TextView reloadButton;
    TextView closeButton;
    private String pageUrl;

    /**
     * Both launchers are registered in onCreate, before the activity starts, as the result API
     * requires.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> fileChooser;
    private ActivityResultLauncher<PickVisualMediaRequest> multiFileChooser;

    private void registerFileChoosers() {
        fileChooser = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onSingleFileChosen);
        multiFileChooser = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), this::onMultipleFilesChosen);
    }

    private void onSingleFileChosen(android.net.Uri uri) {
        // A null uri means the picker closed without a choice; the page gets null and the callback
        // is dropped.
        if (filePathCallback == null) return;
        if (uri == null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }
        filePathCallback.onReceiveValue(new android.net.Uri[]{uri});
        filePathCallback = null;
    }

    private void onMultipleFilesChosen(java.util.List<android.net.Uri> uris) {
        if (filePathCallback == null) return;
        if (uris == null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }
        // Copies the picker's list into the array type that the WebView callback takes.
        android.net.Uri[] data = new android.net.Uri[uris.size()];
        for (int i = 0; i < uris.size(); i++) {
            data[i] = uris.get(i);
        }
        filePathCallback.onReceiveValue(data);
        filePathCallback = null;
    }

    View.OnClickListener closeListener = this::onCloseClicked;

    private void onCloseClicked(android.view.View v) {
        finish();
    }

    View.OnClickListener reloadListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            webView.loadUrl(pageUrl);
        }
    };

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when there is no history; the close button is the way out.
            if (webView.canGoBack()) webView.goBack();
        }
    };

    /**
     * Raw type. It is set by onShowFileChooser and cleared by whichever result handler answers it.
     */
    private android.webkit.ValueCallback filePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (filePathCallback == null) return;

        android.net.Uri[] uris = new android.net.Uri[0];

        // A cancelled result answers null, and an OK result with no data answers an empty array.
        if (resultCode != RESULT_OK) {
            uris = null;
        } else if (data != null) {
            try {
                String dataString = data.getDataString();
                android.content.ClipData clipData = data.getClipData();

                if (clipData != null) {
                    uris = new android.net.Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        android.content.ClipData.Item item = clipData.getItemAt(i);
                        uris[i] = item.getUri();
                    }
                }
                // A data string replaces any clip data read above; for example, three clip items
                // plus a data string give a single Uri.
                if (dataString != null)
                    uris = new android.net.Uri[]{android.net.Uri.parse(dataString)};

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        android.content.Intent intent = getIntent();
        try {
            pageUrl = intent.getStringExtra("url");
        } catch (Exception e) {
            finish();
        }

        registerFileChoosers();

        backButton = findViewById(R.id.webview_activity_back_button);
        reloadButton = findViewById(R.id.webview_activity_reload);
        closeButton = findViewById(R.id.webview_activity_button);
        webView = findViewById(R.id.webview_activity_content);

        backButton.setOnClickListener(backListener);
        reloadButton.setOnClickListener(reloadListener);
        closeButton.setOnClickListener(closeListener);

        android.webkit.WebSettings webSettings = webView.getSettings();
        // Appends the app name, the platform and a fixed version, joined by slashes, to the stock
        // user agent.
        String userAgent = String.format("%s %s/%s/%s", webSettings.getUserAgentString(), getString(R.string.app_name), getString(R.string.app_platform), "1.11.52");
        webSettings.setUserAgentString(userAgent);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        webSettings.setDomStorageEnabled(true);
        // File access is off, and with LOAD_NO_CACHE every load and reload fetches from the
        // network.
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new android.webkit.WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String uri) {
                if (!uri.startsWith("intent://")) {
                    if (uri.startsWith("http://") || uri.startsWith("https://")) {
                        // The default of false lets the WebView load the page itself.
                        return super.shouldOverrideUrlLoading(view, uri);
                    }
                    try {
                        // A mailto: link, for example, opens in a matching app while the WebView
                        // stays put. If startActivity throws, the error is logged and the default
                        // load is tried.
                        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri));
                        intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        logging.Logger2.logException(e);
                    }
                } else {
                    try {
                        android.content.Context context = view.getContext();
                        // URI_INTENT_SCHEME reads the action, package and extras encoded in the
                        // link.
                        android.content.Intent intent = android.content.Intent.parseUri(uri, android.content.Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                            // Clearing the component and adding BROWSABLE, on both the intent and
                            // its selector, limits the target to activities that declare a
                            // browsable filter.
                            intent.setComponent(null);
                            android.content.Intent selector = intent.getSelector();
                            if (selector != null) {
                                selector.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                                selector.setComponent(null);
                            }
                            android.content.pm.PackageManager packageManager = context.getPackageManager();
                            android.content.pm.ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                                // The screen closes after handing the link to the other app.
                                finish();
                            } else {
                                // When nothing resolves, the browser_fallback_url extra is loaded.
                                // The activity finishes only when there is no such extra.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) view.loadUrl(fallbackUrl);
                                else finish();
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        logging.Logger2.logException(e);
                    }
                }
                // Reached when parsing throws or yields null, or when launching the external app
                // fails.
                return super.shouldOverrideUrlLoading(view, uri);
            }
        });

        webView.setWebChromeClient(new android.webkit.WebChromeClient() {

            @Override
            public boolean onShowFileChooser(android.webkit.WebView webView, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                                             android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept for the picker handlers; a later request replaces any earlier one still
                // waiting.
                WebViewActivity.this.filePathCallback = filePathCallback;

                // Both modes ask for images only, whatever types the page accepts.
                if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN) {
                    fileChooser.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                } else if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    multiFileChooser.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                } else {
                    // Any other mode is answered with null at once, so the page is not left
                    // waiting.
                    filePathCallback.onReceiveValue(null);
                }
                // Returning true tells the WebView that the callback will be answered here.
                return true;
            }
        });

        webView.loadUrl(pageUrl);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Icons are put back at the start of both buttons on every resume.
        reloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
