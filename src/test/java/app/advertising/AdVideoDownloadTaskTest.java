package app.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;

/** The ad video job: the url (at the local server, as the app.backend setting points it) is fetched to files/temp_download and copied to files/download/NAME. */
@RunWith(RobolectricTestRunner.class)
public class AdVideoDownloadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final byte[] clip = new byte[20000];

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        backend.reply(clip);
    }

    @Test
    public void downloadsUnderTheLastPathSegment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> failure = new AtomicReference<>();
        String url = "https://driverapi.taxi-service.example/ads/clip.mp4";
        new AdVideoDownloadTask(context, url, new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
                done.countDown();
            }

            @Override
            public void onFail(String message) {
                failure.set(message);
                done.countDown();
            }
        }).doInBackground();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(null, failure.get());
        File saved = new File(context.getFilesDir(), "download/clip.mp4");
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }
}
