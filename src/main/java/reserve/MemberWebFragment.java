/*
 * Shows a web page in a WebView with close, back and reload buttons, and can add driver and
 * vehicle details from GlobalState to the URL as query parameters. newInstance stores the URL and
 * the memberInfo flag as arguments. onCreate reads them and registers the media pickers, and
 * onCreateView inflates the layout once and then calls setupWebView. setupWebView configures the
 * settings and clients and loads the built URL. Links that are not web links are handed to other
 * apps, and file-chooser requests from the page go through the photo pickers.
 */
package reserve;

import app.state.GlobalState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.List;

import logging.Logger2;

public class MemberWebFragment extends Fragment {
    TextView closeButton;
    TextView backButton;
    TextView reloadButton;
    private View rootView;
    private WebView webView;
    private MainActivity mainActivity;
    String url = "";
    boolean memberInfo  = false;

    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until a picker or
     * activity result answers it. It is cleared after each answer so the same callback is not
     * answered twice.
     */
    private ValueCallback filePathCallback;

    private ActivityResultLauncher imageLauncher;//文件選取
    private ActivityResultLauncher filesLauncher;//多文件選取

    /**
     * Called from onCreate so that both launchers exist before onShowFileChooser can launch one of
     * them.
     */
    private void initLaunchers() {
        imageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> {
            onImagePicked(result);
        });
        filesLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), result -> {
            onFilesPicked(result);
        });
    }

    private Uri buildUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        Uri.Builder builder = uri.buildUpon();
        if (memberInfo) {
            builder.appendQueryParameter("appId", "178driver");
            builder.appendQueryParameter("mid", GlobalState.driverMid);
            builder.appendQueryParameter("gpsx", String.valueOf(GlobalState.rawLongitude));
            builder.appendQueryParameter("gpsy", String.valueOf(GlobalState.rawLatitude));
            builder.appendQueryParameter("OSType", "android");
            builder.appendQueryParameter("appVer", "1.11.52");
            builder.appendQueryParameter("fleet", GlobalState.fleetId);
            builder.appendQueryParameter("carno", GlobalState.carNo);
            builder.appendQueryParameter("mvpn", GlobalState.driverMvpn);
            builder.appendQueryParameter("drv_role", GlobalState.driverRole);
            builder.appendQueryParameter("pin10", GlobalState.shiftId);
            builder.appendQueryParameter("pin12", GlobalState.nickname);
        }
        return builder.build();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Both newInstance overloads set both keys. A fragment created without arguments keeps url
        // as "" and memberInfo as false.
        if (arguments != null) {
            url = arguments.getString("url");
            memberInfo = arguments.getBoolean("memberInfo");
        }
        initLaunchers();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept when the view is recreated, so inflation and button binding happen
        // once. setupWebView still runs on every onCreateView and reloads the page each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
            webView = rootView.findViewById(R.id.webview);
            closeButton = rootView.findViewById(R.id.btn_close);
            backButton = rootView.findViewById(R.id.btn_back);
            reloadButton = rootView.findViewById(R.id.btn_reload);
            bindButtons();
        }
        setupWebView();
        return rootView;
    }

    private void closeActivity() {
        mainActivity.onReset();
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

    /**
     * A null result means the picker was cancelled. The page still receives null so its chooser
     * can finish, and the callback is cleared.
     */
    private void onImagePicked(Uri result) {
        if (result == null) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }

        var callback = filePathCallback;
        if (callback == null) return;
        callback.onReceiveValue(new Uri[]{result});
        filePathCallback = null;
    }

    /**
     * Copies the picked list into the array the WebView callback expects. For example, three
     * picked items give a three-element array in the order they were picked.
     */
    private void onFilesPicked(List<Uri> result) {
        if (result == null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }

        var callback = filePathCallback;
        if (callback == null) return;

        var uris = new Uri[result.size()];
        for (int i = 0; i < result.size(); i++) {
            uris[i] = result.get(i);
        }
        callback.onReceiveValue(uris);
        filePathCallback = null;
    }

    /**
     * The one-argument form always turns on memberInfo, so the URL gets the GlobalState query
     * parameters.
     */
    public static MemberWebFragment newInstance(String url) {
        MemberWebFragment fragment = new MemberWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("memberInfo", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MemberWebFragment newInstance(String url, boolean info) {
        MemberWebFragment fragment = new MemberWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("memberInfo", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    View.OnClickListener closeClickListener = view -> {
        onCloseClick(view);
    };

    View.OnClickListener reloadClickListener = view -> {
        onReloadClick(view);
    };

    /**
     * Goes back only within the WebView's own history; on the first page the click does nothing.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    };

    private void onCloseClick(View v) {
        closeActivity();
    }

    /**
     * Reloading runs setupWebView again, which rebuilds the URL and so reads GPS and the other
     * GlobalState values afresh.
     */
    private void onReloadClick(View v) {
        setupWebView();
    }

    private void bindButtons() {
        closeButton.setOnClickListener(closeClickListener);
        reloadButton.setOnClickListener(reloadClickListener);
        reloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_down_g, 0, 0, 0);
        backButton.setOnClickListener(backClickListener);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_left_g, 0, 0, 0);
    }

    private void setupWebView() {
        {
            WebSettings webSettings = webView.getSettings();

            String originalUserAgent = webSettings.getUserAgentString();
            String customUserAgent = getString(R.string.abbr_company_name) + "/" + getString(R.string.abbr_app_name) + "/" + "1.11.52";
            String combinedUserAgent = String.format("%s %s", originalUserAgent, customUserAgent);

            // setupWebView runs on every reload and view creation, and after the first call
            // getUserAgentString already returns the combined string. The suffix check keeps the
            // custom part from being appended a second time. For example, "Mozilla/5.0 ...
            // X/Y/1.11.52" stays unchanged on the second call.
            if (!originalUserAgent.endsWith(" " + customUserAgent)) webSettings.setUserAgentString(combinedUserAgent);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(true);
            // Always fetches from the network and ignores cached copies, so reloads show current
            // content.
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
                            context.startActivity(intent);
                            mainActivity.onReset();
                            return true;
                        }
                    } catch (Exception e) {
                        Logger2.exception(e);
                    }
                }

                return super.shouldOverrideUrlLoading(view, urlNewString);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackCallback, FileChooserParams fileChooserParams) {
                filePathCallback = filePathCallbackCallback;
                var mode = fileChooserParams.getMode();
                if (mode == FileChooserParams.MODE_OPEN) {
                    imageLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
                } else if (mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    filesLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
                } else {
                    filePathCallbackCallback.onReceiveValue(null);
                }
                return true;
            }
        });

        Uri builtUri = buildUrl(url);

        webView.loadUrl(builtUri.toString());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers a pending chooser from a classic activity result. A result that is not OK gives
        // null, and an OK result with no data gives an empty array. Clip data gives one URI per
        // item, and a data string, when present, replaces that with a single URI. For example, two
        // clip items and no data string give two URIs.
        final var callback = filePathCallback;
        if (callback == null) return;
        var results = new Uri[]{};
        if (Activity.RESULT_OK != resultCode) {
            results = null;
        } else if (data != null) {
            try {
                String dataString = data.getDataString();
                var clipData = data.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onReceiveValue(results);
        filePathCallback = null;
    }
}
