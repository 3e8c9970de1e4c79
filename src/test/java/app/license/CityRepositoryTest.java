package app.license;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import app.net2.Result;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** The registration's business areas: the server's list comes back in order, a bad reply is a failure. */
@RunWith(RobolectricTestRunner.class)
public class CityRepositoryTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private static Result<? extends List<String>> load() throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> new CityRepository().loadCities(cont));
    }

    @Test
    public void serverListComesBackInOrder() throws Exception {
        backend.reply("{\"data\":[\"臺北市\",\"新北市\"]}");
        assertEquals(Arrays.asList("臺北市", "新北市"), load().getOrNull());
        assertEquals("GET", backend.method());
    }

    @Test
    public void unreadableReplyIsAFailure() throws Exception {
        backend.reply("not json");
        assertEquals("發生非預期錯誤，請稍後再試", load().errorOrNull());
    }
}
