package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.event.BaseUpCommand;
import app.log.BulletinMessageDao;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A screen test's fixture: a {@link LocalBackend} around the task manager bound before the test, the main screen
 * the test opens, and (if asked for) the up-commands sent; after the test the screen is closed, then the server stops.
 * The bulletin store, a singleton that keeps the task manager it was first made with, starts anew for each test.
 */
public final class ScreenFixture extends ExternalResource {
    private final LocalBackend backend = new LocalBackend();
    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private final boolean recording;
    private DphTaskManager manager;
    private MainActivity main;

    /** The fixture without recording the up-commands. */
    public ScreenFixture() {
        this(false);
    }

    private ScreenFixture(boolean recording) {
        this.recording = recording;
    }

    /** The fixture that records the up-commands sent once the task manager is bound, in {@link #sent()}. */
    public static ScreenFixture recording() {
        return new ScreenFixture(true);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return backend.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(BulletinMessageDao.class, "instance", null);
        manager = ScreenHost.bindTaskManager();
        if (recording) EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        if (recording) EventBus.getDefault().unregister(this);
        ScreenHost.close(manager, main);
        ReflectionHelpers.setStaticField(BulletinMessageDao.class, "instance", null);
    }

    /** The test's local server. */
    public LocalBackend backend() {
        return backend;
    }

    /** The task manager bound to the application. */
    public DphTaskManager manager() {
        return manager;
    }

    /** Opens the main screen showing this screen ({@link ScreenHost#main}), kept to be closed after the test. */
    public MainActivity main(Fragment screen) throws JSONException {
        main = ScreenHost.main(manager, screen);
        return main;
    }

    /** The main screen opened last, or null. */
    public MainActivity main() {
        return main;
    }

    /**
     * The passenger pays the signing transaction the server accepted as T9: the screen's own result check, 5 s on,
     * asks for T9 and shows the server's message in a dialog.
     */
    public void paidShowsTheResult() {
        AtomicReference<String> checked = backend.answer("/paycmd/cgi/get.do/midPayWidGet", "{\"status\":\"OK\",\"msg\":\"付款完成\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "付款完成".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString())));
        assertTrue(checked.get().contains("\"work_id\":\"T9\""));
    }

    /** The up-commands recorded (by a {@link #recording()} fixture), oldest first. */
    public List<BaseUpCommand> sent() {
        return sent;
    }

    /** Records an up-command the app sends. */
    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }
}
