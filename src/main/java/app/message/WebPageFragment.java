package app.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.binding.ConstraintWebViewBinding;
import app.net2.ResourceUtils;
import app.net2.TemplateFiller;
import app.net2.WebViewHelper;
import com.zalsalix.onedrv.onedrive.R;
import logging.Logger2;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import reserve.PaymentRequestTask;

public class WebPageFragment extends Fragment {
    /**
     * A main-looper handler for delayed retries. It is created in onViewCreated, and onPause
     * clears its queue.
     */
    private Handler handler;
    private ConstraintWebViewBinding binding;
    private String initialUrl = "";
    private String initialMethod = "";
    private String postData = "";
    /**
     * True between onResume and onPause; both retry scheduling and reload check it.
     */
    private boolean resumed = false;
    /**
     * Set by a main-frame load error and cleared by reload, so a retry missed while paused runs on
     * resume.
     */
    private boolean pendingReload = false;
    /**
     * Hold the last failed request; reload uses these, not initialUrl.
     */
    private String url = "";
    private String method = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        binding = ConstraintWebViewBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Dropping the queued retry leaves pendingReload set, so onResume will run it instead.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        
        if (this.pendingReload) { this.reload(); }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.handler = new Handler(Looper.getMainLooper());

        Bundle arguments = getArguments();
        if (arguments != null) {
            this.initialUrl = arguments.getString("url", "");
            // A missing method loads as a GET.
            this.initialMethod = arguments.getString("method", "GET");
            // Like url and method, postData has a default here.
            this.postData = arguments.getString("postData", "");
        }

        Context context = getContext();
        if (context != null) {
            this.loadPage(context, this.binding.webView, this.initialUrl , this.initialMethod , this.postData);
        }
    }

    public void loadPage(Context context, WebView webView, String url, String method, String postData) {
        WebSettings settings = webView.getSettings();
        // Appends a token to the default user agent, built by the format "%s %s/%s/%s" from two
        // string resources and a fixed string.
        settings.setUserAgentString(String.format("%s %s/%s/%s", settings.getUserAgentString(), ResourceUtils.getString(context, 2131886117), ResourceUtils.getString(context, R.string.app_id_param), "1.11.52"));
        
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        // With caching off, every load and retry goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                
                // Remember the failed request and retry it after 30 seconds while resumed
                if (handler != null && request.isForMainFrame()) {

                    pendingReload = true;
                    WebPageFragment.this.url = request.getUrl().toString();
                    WebPageFragment.this.method = request.getMethod();
                    
                    if (resumed) {
                        // When not resumed, nothing is posted, and onResume performs the reload.
                        handler.postDelayed(createReloadTask(), 30000);
                    }
                }

            }

            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in the WebView. Other schemes are opened as an
                // ACTION_VIEW intent. If starting that intent throws, it is logged and the call
                // falls through to the default handling.
                if (!url.startsWith("intent://")) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Logger2.logException(e);
                    }
                } else{
                    try {
                        Context viewContext = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (viewContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                viewContext.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    view.loadUrl(fallbackUrl);
                                }
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        Logger2.logException(e);
                    }
                }
                
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        
        // A method outside these four values loads nothing.
        if ("POST".equals(method)) {
            // The POST body is postData encoded as UTF-8 bytes.
            webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            
        } else if ("GET".equals(method)) {
            webView.loadUrl(url);
            
        } else if ("GET_WITH_REPLACE_DATA".equals(method)) {
            
            webView.loadUrl(TemplateFiller.fillTemplate(url));

        } else if ("API".equals(method)) {
            JSONObject payload = new JSONObject();
            // "DEFAULT" builds the payload with WebViewHelper. Any other text is parsed as JSON,
            // and a parse error leaves the payload as an empty object.
            if (postData.equals("DEFAULT")) {
                payload = WebViewHelper.buildPayload(context);
            }
            else {
                try {
                    payload = new JSONObject(postData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The reply is cast to String and rendered with url as base, so relative links resolve
            // against the request URL. A failure leaves the WebView as it was.
            PaymentRequestTask task = new PaymentRequestTask(context, url, payload, new AsyncTaskCallback(){
                @Override
                public void onSuccess(Object object) {
                    String html = (String) object;
                    this.loadHtml(html);
                }

                public void loadHtml(String html) {
                    webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", "");
                }

                @Override
                public void onFail(String message) {

                }
            });
            task.execute();
            
        }
    }

    private Runnable createReloadTask() {
        return () -> reload();
    }

    /**
     * method here is the HTTP method of the failed request, not the argument. A
     * GET_WITH_REPLACE_DATA page therefore retries as a GET of its filled URL, and any non-GET
     * request is re-sent as a POST with the original postData.
     */
    private void reload() {
        if (resumed && binding != null) {
           pendingReload = false;
            if (method.equals("GET")) {
                binding.webView.loadUrl(url);
            } else {
                binding.webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
    
}
