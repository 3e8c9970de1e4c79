package com.zalsalix.onedrv.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen: loads the "url" extra, reloads, hands non-web links to the system, and closes. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsPageReloadsAndCloses() {
        WebViewActivity activity = launch("https://help.example/terms");
        WebView webView = activity.findViewById(R.id.webview_activity_content);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("https://help.example/terms", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("司機/android/1.11.52"));

        webView.loadUrl("https://help.example/other");
        activity.findViewById(R.id.webview_activity_reload).performClick();
        assertEquals("https://help.example/terms", shadow.getLastLoadedUrl());

        activity.findViewById(R.id.webview_activity_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksStayAndOtherSchemesOpenOutside() {
        WebViewActivity activity = launch("https://help.example/terms");
        WebView webView = activity.findViewById(R.id.webview_activity_content);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://help.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0800000000"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:0800000000"), started.getData());
    }

    @Test
    public void anIntentLinkNoAppTakesOpensItsFallbackPageHere() {
        WebViewActivity activity = launch("https://help.example/terms");
        WebView webView = activity.findViewById(R.id.webview_activity_content);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://pay.example/#Intent;scheme=linepay;S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"));
        assertEquals("https://pay.example/web", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }
}
