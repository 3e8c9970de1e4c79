package app.driver.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** The payment help pictures: parsed on success, reported with the request on ERR or a bad reply. */
@RunWith(RobolectricTestRunner.class)
public class HelpPicTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final AtomicReference<ArrayList> loaded = new AtomicReference<>();
    private final AtomicReference<String> failedRequest = new AtomicReference<>();

    private void load(String reply) throws InterruptedException {
        backend.reply(reply);
        boolean[] done = {false};
        new HelpPicTask(new AsyncResultCallback<ArrayList>() {
            @Override
            public void onSuccess(ArrayList result) {
                loaded.set(result);
            }

            @Override
            public void onFailure(ArrayList result, String request, String response, Exception e) {
                failedRequest.set(request);
            }
        }) {
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                done[0] = true;
            }
        }.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        long end = System.currentTimeMillis() + 1500;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void payHelpPicturesAreParsedForTheFleet() throws Exception {
        GlobalState.fleetId = "F7";
        load("{\"status\":\"OK\",\"pay_help\":[{\"name\":\"掃碼\",\"iconUrl\":\"q.png\"}]}");

        assertEquals("q.png", ((LoginAdItem) loaded.get().get(0)).getIconUrl());
        assertEquals("/oneLoginAdAndHelp/cgi/get.do/oneDrvJsonGetHelpPic", backend.path());
        assertEquals(true, backend.query().contains("fleet_id=F7"));
    }

    @Test
    public void errAndABadReplyAreReported() throws Exception {
        load("{\"status\":\"ERR\"}");
        assertNull(loaded.get());
        assertNotNull(failedRequest.get());

        failedRequest.set(null);
        load("{\"status\":\"OK\"}");
        assertNull(loaded.get());
        assertNotNull(failedRequest.get());
    }
}
