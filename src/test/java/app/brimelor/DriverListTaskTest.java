package app.brimelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;

/** A group's member list: the Mvpn of each entry, or the server's message on other statuses. */
@RunWith(RobolectricTestRunner.class)
public class DriverListTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void routeBackend() {
        backend.on("/api/v1/driverbookinggroup/getmidlist", exchange -> {
            boolean known = exchange.getRequestURI().getQuery().endsWith("G1");
            byte[] reply = (known
                    ? "{\"DriverInformationList\":[{\"Mvpn\":\"1001\"},{\"Mvpn\":\"1002\"}]}"
                    : "{\"Message\":\"查無此群組\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    private Object run(String group) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new DriverListTask(RuntimeEnvironment.getApplication(), group, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object list) {
                result.set(list);
            }

            @Override
            public void onFail(String message) {
                result.set(message);
            }
        }).execute();
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void deliversTheMembersMvpns() throws Exception {
        assertEquals(Arrays.asList("1001", "1002"), run("G1"));
        assertEquals("BrimeLor=G1", backend.query());
    }

    @Test
    public void otherStatusDeliversTheServerMessage() throws Exception {
        assertEquals("查無此群組", run("G9"));
    }
}
