package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavHostController;
import androidx.navigation.Navigation;
import androidx.navigation.Navigator;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.StartPage;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A fragment shown in a plain AppCompatActivity, with a navigation controller on its view whose
 * graph holds the given destination (or action) ids, so a screen's navigate calls can be read
 * back; and the task manager bound to the application as MainApplication binds it.
 */
public final class ScreenHost {
    public final AppCompatActivity activity;
    public final NavHostController nav;

    @Navigator.Name("screen")
    static final class ScreenNavigator extends Navigator<NavDestination> {
        @NonNull
        @Override
        public NavDestination createDestination() {
            return new NavDestination(this);
        }
    }

    public ScreenHost(Fragment fragment, Bundle args, int... destinations) {
        this(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), fragment, args, destinations);
    }

    /** The same, on a given activity (such as {@link #main}'s, for screens that need MainActivity). */
    public ScreenHost(AppCompatActivity activity, Fragment fragment, Bundle args, int... destinations) {
        this.activity = activity;
        nav = new NavHostController(activity);
        ScreenNavigator navigator = new ScreenNavigator();
        nav.getNavigatorProvider().addNavigator(navigator);
        NavGraph graph = nav.getNavigatorProvider().getNavigator(NavGraphNavigator.class).createDestination();
        NavDestination start = navigator.createDestination();
        start.setId(1);
        graph.addDestination(start);
        for (int id : destinations) {
            NavDestination d = navigator.createDestination();
            d.setId(id);
            graph.addDestination(d);
        }
        graph.setStartDestination(1);
        nav.setGraph(graph, null);
        // Set on the container too, so a screen that navigates while it starts (onResume) finds it.
        Navigation.setViewNavController(activity.findViewById(android.R.id.content), nav);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Navigation.setViewNavController(fragment.requireView(), nav);
    }

    /** The id the screen navigated to last (1 while it stayed). */
    public int at() {
        shadowOf(Looper.getMainLooper()).idle();
        return nav.getCurrentDestination().getId();
    }

    /** The arguments of the screen navigated to. */
    public Bundle args() {
        return nav.getCurrentBackStackEntry().getArguments();
    }

    /** Binds the dispatch service to the application; the caller unregisters it from EventBus. */
    public static DphTaskManager bindTaskManager() {
        DphTaskManager manager = Robolectric.setupService(DphTaskManager.class);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DphTaskManager.class),
                manager.onBind(new Intent(app, DphTaskManager.class)));
        app.bindTaskManager(null);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * The main screen as the loading screen leaves it: task manager and meter service bound, a
     * login answer kept; a screen pushed on it with {@link MainActivity#showFragment}.
     */
    public static MainActivity main(DphTaskManager manager, Fragment screen) throws JSONException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        TaxiMeterBleService meter = Robolectric.setupService(TaxiMeterBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxiMeterBleService.class),
                meter.onBind(new Intent(app, TaxiMeterBleService.class)));
        StartPage.keepLoginAnswer(new JSONObject().put("status", "OK").put("data", new JSONObject().put("mid", "m1")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Ends a test's main screen: the task manager is ended (LocalBackend.endTaskManager), the state is reset, and
     * the screens' polling threads stop, so they don't go on asking the next test's server.
     */
    public static void close(DphTaskManager manager, MainActivity main) {
        LocalBackend.endTaskManager(manager);
        app.state.GlobalState.resetState();
        if (main == null) return;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (org.robolectric.util.ReflectionHelpers.hasField(f.getClass(), "refreshThread")) {
                ((Thread) org.robolectric.util.ReflectionHelpers.getField(f, "refreshThread")).interrupt();
            }
        }
        main.finish();
    }
}
