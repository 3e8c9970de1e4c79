package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** A page loaded by the method its arguments name, and a failed load retried 30 s later. */
@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
    @Rule
    public final LocalBackend backend = LocalBackend.withoutBackendProperty();

    private WebView open(String url, String method, String postData) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebPageFragment page = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("method", method);
        args.putString("postData", postData);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView().findViewById(R.id.web_view);
    }

    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "offline"; }
    };

    private static WebResourceRequest failed(String url) {
        return failed(url, "GET");
    }

    private static WebResourceRequest failed(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aGetPageLoadsAndAFailedLoadIsRetriedAfterThirtySeconds() {
        WebView web = open("https://news.example/page", "GET", null);
        assertEquals("https://news.example/page", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("about:blank");
        shadowOf(web).getWebViewClient().onReceivedError(web, failed("https://news.example/other"), OFFLINE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://news.example/other", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFailedFormPostOnAGetPageIsRetriedWithoutPostData() {
        WebView web = open("https://news.example/page", "GET", null);

        shadowOf(web).getWebViewClient().onReceivedError(web, failed("https://news.example/form", "POST"), OFFLINE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("https://news.example/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anApiPageIsFetchedWithItsJsonAndShownAsHtml() throws Exception {
        backend.reply("<html>票券</html>");
        String url = backend.url("/page/api");
        WebView web = open(url, "API", "{\"wid\":\"W1\"}");

        assertTrue(MainLoop.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertEquals("<html>票券</html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(url, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("W1", new JSONObject(backend.body()).getString("wid"));
        assertTrue(backend.method().equals("PUT"));
    }
}
