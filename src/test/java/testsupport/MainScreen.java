package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.StartPage;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen as the app opens it after login (task manager and meter bound), for screens that
 * live inside it; as a rule it destroys screen and services after the test, so none outlives it.
 */
public final class MainScreen extends ExternalResource {
    private ServiceController<DphTaskManager> managerController;
    private ActivityController<MainActivity> mainController;

    @Override
    protected void after() {
        if (mainController != null) mainController.pause().stop().destroy();
        if (managerController != null) managerController.destroy();
    }

    public MainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        managerController = Robolectric.buildService(DphTaskManager.class).create();
        DphTaskManager manager = managerController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DphTaskManager.class),
                new ComponentName(app, DphTaskManager.class), manager.onBind(new Intent()));
        TaxiMeterBleService meter = Robolectric.buildService(TaxiMeterBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TaxiMeterBleService.class),
                new ComponentName(app, TaxiMeterBleService.class), meter.onBind(new Intent()));
        ((MainApplication) app).bindTaskManager(null);
        StartPage.keepLoginAnswer(new JSONObject().put("status", "OK").put("data", new JSONObject("{\"mid\":\"m1\",\"gprsno\":\"g1\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen of this type the main screen shows, or null. */
    public static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Taps the view showing this text inside a dialog. */
    public static void tap(android.app.Dialog dialog, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing this text as a finger would: the nearest view under the finger that takes a click. */
    public static void tap(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View at = found.isEmpty() ? null : found.get(0);
        while (at != null && !at.hasOnClickListeners()) at = at.getParent() instanceof View ? (View) at.getParent() : null;
        if (at == null) throw new AssertionError("nothing that takes a click shows " + label);
        at.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen over the main screen as the app's menus do. */
    public static <T extends Fragment> T show(MainActivity main, T screen) {
        main.showFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
