package phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The phone book download: the body of a 200 is kept under "PhoneBookList"; the callback runs either way. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookDownloadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    private void download() {
        boolean[] done = new boolean[1];
        new PhoneBookDownloadTask(context, () -> done[0] = true).execute();
        assertTrue(MainLoop.until(() -> done[0]));
    }

    private String stored() {
        return PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "PhoneBookList", null);
    }

    @Test
    public void storesTheBookOfTheDriverAsked() throws Exception {
        GlobalState.driverMvpn = "D9";
        GlobalState.driverMid = "M1";
        backend.reply("[{\"name\":\"車隊\"}]");

        download();

        assertEquals("[{\"name\":\"車隊\"}]", stored());
        assertEquals("/api/v1/driverphonebook", backend.path());
        assertTrue(backend.query().contains("Mvpn=D9"));
        assertTrue(backend.query().contains("Mid=M1"));
    }

    @Test
    public void anErrorStatusKeepsTheStoredBook() throws Exception {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "PhoneBookList", "old");
        backend.status(503).reply("busy");

        download();

        assertEquals("old", stored());
    }
}
