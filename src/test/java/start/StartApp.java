package start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README): Robolectric creates the app's own Application, then the
 * launcher activity is started as a tap on its icon would, or the activity named by -Dactivity=CLASS as an
 * intent would. Each screen the app goes on to is started in turn; a service is created when the app starts
 * or binds it. Then the user's fingers: -Dtap=A,B,... taps each view (its id entry name or its visible text, in
 * the topmost window, which a finger reaches alone) once the app has settled, and -Dtype=ID=TEXT,... types into
 * a field as soon as it shows. With -Dlocation=LAT,LNG the device's GPS gives a fix there once a second. Each
 * screen reached, and the screen after each tap, is written to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp") // a phone's screen
public class StartApp {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** A screen started for a result, and the screen that waits for it. */
    private final Map<Activity, Activity> waitingForResult = new LinkedHashMap<>();
    private final Map<String, String> toType = new LinkedHashMap<>();
    private final List<String> toScan = new ArrayList<>();
    private int startId;
    private long lastFix;

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the user allows the permissions the app asks for
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // a service the app binds is created then, and its binder handed to the binding screen
        System.setProperty("robolectric.bindRealServices", "true");
        // a screen made anew (recreate) keeps the orientation its last instance asked for, as the platform keeps it
        app.registerActivityLifecycleCallbacks(new KeptOrientation());
        // the device plays the app's sounds (a second each)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(app, found.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(app, name);
        }
        for (String code : System.getProperty("scan", "").split("\\|")) if (!code.isEmpty()) toScan.add(code);
        launch(intent, null);
        int wait = Integer.getInteger("wait", 20);
        follow(wait);
        for (String entry : System.getProperty("type", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) toType.put(entry.substring(0, eq).trim(), entry.substring(eq + 1));
        }
        typeWhatShows();
        int step = 0;
        for (String target : System.getProperty("tap", "").split(",")) {
            if (target.trim().isEmpty()) continue;
            step++;
            tap(target.trim());
            follow(Integer.getInteger("settle", 3));
            typeWhatShows();
            shoot(top(), String.format("tap%02d-%s", step, target.trim().replaceAll("[^\\w\\u4e00-\\u9fff]", "_")));
        }
    }

    /**
     * Goes on with the app for up to `seconds` after each screen it starts: services it starts are created and
     * started, a screen that finishes is closed (its result handed to the screen that waits for it) and the one
     * below it resumed, and a screen it starts is created over the top one.
     */
    private void follow(int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + 1000L * seconds;
        android.app.Application app = RuntimeEnvironment.getApplication();
        long tick = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // the app's clock goes on with the wall clock, so its timers and delayed work run as on a device
            long now = System.currentTimeMillis();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - tick));
            tick = now;
            feedLocation();
            scanWhatShows();
            startServices();
            closeFinished();
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next == null) continue;
            shadowOf(app).getNextStartedActivity();
            if (answerPicture(next)) continue;
            // the platform's own screens (settings, the dialler) are not the app's
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            launch(next.intent, next.requestCode >= 0 ? top() : null);
            deadline = System.currentTimeMillis() + 1000L * seconds;
        }
        if (top() != null) shoot(top(), top().getClass().getSimpleName());
    }

    /** The device's GPS: with -Dlocation=LAT,LNG, a fix at that position once a second. */
    private void feedLocation() {
        String[] at = System.getProperty("location", "").split(",");
        if (at.length != 2 || System.currentTimeMillis() - lastFix < 1000) return;
        lastFix = System.currentTimeMillis();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(at[0].trim()));
        fix.setLongitude(Double.parseDouble(at[1].trim()));
        fix.setAccuracy(5);
        fix.setTime(lastFix);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * The device's camera and gallery: a picture request is answered at once with stubs/picture.png (a plain
     * placeholder picture), as a finger picking the first picture would: the camera writes it to the Uri the app
     * passes in EXTRA_OUTPUT, a gallery hands back its Uri; RESULT_OK either way.
     */
    private boolean answerPicture(ShadowActivity.IntentForResult next) throws Exception {
        Intent asked = Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                ? next.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : next.intent;
        String action = asked == null ? "" : String.valueOf(asked.getAction());
        File picture = new File("stubs/picture.png").getAbsoluteFile();
        Intent result = new Intent();
        if (action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)) {
            android.net.Uri out = asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri.class);
            try (java.io.OutputStream to = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                java.nio.file.Files.copy(picture.toPath(), to);
            }
        } else if (java.util.Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK,
                android.provider.MediaStore.ACTION_PICK_IMAGES).contains(action)) {
            result.setData(android.net.Uri.fromFile(picture));
        } else {
            return false;
        }
        System.out.println("the device's " + (result.getData() == null ? "camera" : "gallery") + " gives " + picture);
        shadowOf(top()).receiveResult(next.intent, Activity.RESULT_OK, result);
        return true;
    }

    /**
     * The camera sees the code of -Dscan=TEXT (several, TEXT|TEXT, one after another): the scanner view on the topmost
     * window that waits for a code is handed the next, through the handler the app set on it, as a decoded frame is.
     */
    private void scanWhatShows() {
        if (toScan.isEmpty() || windows().isEmpty()) return;
        List<View> views = new ArrayList<>();
        scannersIn(windows().get(0), views);
        for (View view : views) {
            me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(view, "mResultHandler");
            if (handler == null) continue;
            // as a decoded frame, the handler is taken off the view until the app resumes its preview
            ReflectionHelpers.setField(view, "mResultHandler", null);
            String text = toScan.remove(0);
            System.out.println("the camera sees the code " + text);
            handler.handleResult(new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
            return;
        }
    }

    private static void scannersIn(View view, List<View> found) {
        if (!view.isShown()) return;
        if (view instanceof me.dm7.barcodescanner.zxing.ZXingScannerView) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scannersIn(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Creates the activity over the top one, which pauses; as on a device, one that finishes in onCreate is not shown. */
    private void launch(Intent intent, Activity waiting) throws Exception {
        Activity below = top();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // the orientation the manifest asks for, as the platform gives it
        int orientation = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).screenOrientation;
        if (orientation != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            controller.get().setRequestedOrientation(orientation);
        }
        controller.create();
        screens.add(controller);
        if (waiting != null) waitingForResult.put(controller.get(), waiting);
        if (below != null && !below.isFinishing()) controllerOf(below).pause();
        if (controller.get().isFinishing()) {
            System.out.println(controller.get().getClass().getName() + " finished in onCreate");
            return;
        }
        controller.start().postCreate(null).resume().visible();
        shoot(controller.get(), controller.get().getClass().getSimpleName());
    }

    /** Destroys the screens that finished, hands a result to the screen that waits for it, and resumes the new top. */
    private void closeFinished() {
        boolean closed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            screens.remove(controller);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
            Activity waiting = waitingForResult.remove(activity);
            if (waiting != null && !waiting.isFinishing()) {
                shadowOf(waiting).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            closed = true;
        }
        Activity top = top();
        if (closed && top != null) controllerOf(top).resume();
    }

    /** Each service the app started: created if it isn't running (or bound) yet, then handed the start. */
    private void startServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).peekNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            Map<ComponentName, Object> records = runningServices();
            Object record = component == null ? null : records.get(component);
            Field serviceField = record == null ? null : record.getClass().getDeclaredField("service");
            if (serviceField != null) serviceField.setAccessible(true);
            if (record != null && serviceField.get(record) == null) return; // its creation for a bind is still to run
            shadowOf(app).getNextStartedService();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) continue;
            Service service;
            if (record == null) {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), started)
                        .create().get();
                Constructor<?> make = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
                        .getDeclaredConstructor(ComponentName.class);
                make.setAccessible(true);
                record = make.newInstance(component);
                serviceField = record.getClass().getDeclaredField("service");
                serviceField.setAccessible(true);
                serviceField.set(record, service);
                records.put(component, record);
            } else {
                service = (Service) serviceField.get(record);
            }
            service.onStartCommand(started, 0, ++startId);
        }
    }

    /** The services running in the app, as Robolectric keeps the ones it created for binds. */
    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> runningServices() throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field bound = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
        bound.setAccessible(true);
        Object services = bound.get(instrumentation);
        Field records = services.getClass().getDeclaredField("records");
        records.setAccessible(true);
        return (Map<ComponentName, Object>) records.get(services);
    }

    private Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) return screens.get(i).get();
        }
        return null;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalStateException(activity + " is not a screen of the app");
    }

    private static class KeptOrientation implements android.app.Application.ActivityLifecycleCallbacks {
        private final Map<Class<?>, Integer> kept = new java.util.HashMap<>();

        @Override public void onActivityPreCreated(Activity activity, android.os.Bundle saved) {
            Integer orientation = kept.remove(activity.getClass());
            if (saved != null && orientation != null) activity.setRequestedOrientation(orientation);
        }
        @Override public void onActivityPreDestroyed(Activity activity) {
            kept.put(activity.getClass(), activity.getRequestedOrientation());
        }
        @Override public void onActivityCreated(Activity activity, android.os.Bundle saved) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * The windows the user sees, the topmost first: the dialogs over the top screen (those of a screen below it stand
     * under it), the newest first, then the screen.
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : dialogsOver(top())) windows.add(0, dialog.getWindow().getDecorView());
        if (top() != null) windows.add(top().getWindow().getDecorView());
        return windows;
    }

    /** The dialogs showing over the screen, in the order they were shown. */
    private List<Dialog> dialogsOver(Activity screen) {
        List<Dialog> over = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == screen)) over.add(dialog);
        }
        return over;
    }

    /**
     * The view in the topmost window (a finger reaches no other) whose id entry name, visible text or description is
     * `target`, or, for a view with none of these, its class's simple name (`TARGET#N`: the N-th such view), or null.
     * What isn't shown yet is looked for as a finger would, if `scroll`: each list or scrolling pane is scrolled down a
     * screen at a time.
     */
    private View find(String target, boolean scroll) {
        int n = 1;
        int hash = target.lastIndexOf('#');
        if (hash > 0 && target.substring(hash + 1).matches("\\d+")) {
            n = Integer.parseInt(target.substring(hash + 1));
            target = target.substring(0, hash);
        }
        for (int scrolls = 0; scrolls <= 10; scrolls++) {
            if (windows().isEmpty()) return null;
            View window = windows().get(0);
            List<View> found = new ArrayList<>();
            collect(window, target, idOf(target), found);
            if (found.size() >= n) return found.get(n - 1);
            if (!scroll || !scrollDown(window)) return null;
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    /** True if a window under the topmost one shows `target` (a dialog or another window covers it). */
    private boolean covered(String target) {
        int hash = target.lastIndexOf('#');
        if (hash > 0 && target.substring(hash + 1).matches("\\d+")) target = target.substring(0, hash);
        List<View> found = new ArrayList<>();
        List<View> windows = windows();
        for (View window : windows.subList(Math.min(1, windows.size()), windows.size())) {
            collect(window, target, idOf(target), found);
        }
        return !found.isEmpty();
    }

    private static int idOf(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** True if the view has no id entry name, no text or hint, and no description. */
    private static boolean unnamed(View view) {
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) return false;
        if (view instanceof TextView && (((TextView) view).getText().length() > 0
                || (((TextView) view).getHint() != null && ((TextView) view).getHint().length() > 0))) {
            return false;
        }
        if (view.getId() == View.NO_ID) return true;
        try {
            view.getResources().getResourceEntryName(view.getId());
            return false;
        } catch (android.content.res.Resources.NotFoundException generated) {
            return true;
        }
    }

    private static void collect(View view, String text, int id, List<View> found) {
        if (!view.isShown()) return;
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
                || (view.getContentDescription() != null && text.equals(view.getContentDescription().toString()))
                || (text.equals(view.getClass().getSimpleName()) && unnamed(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, id, found);
        }
    }

    /** Scrolls each shown pane that can go further down by most of its own height; true if one moved. */
    private static boolean scrollDown(View view) {
        if (!view.isShown()) return false;
        boolean moved = false;
        if (view.canScrollVertically(1) && view.getHeight() > 0) {
            if (view instanceof android.widget.AbsListView) {
                ((android.widget.AbsListView) view).scrollListBy(view.getHeight() * 3 / 4);
            } else {
                view.scrollBy(0, view.getHeight() * 3 / 4);
            }
            moved = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) moved |= scrollDown(group.getChildAt(i));
        }
        return moved;
    }

    /**
     * A finger on the view: the nearest view that takes a click, or the list row it stands in; `TARGET=N` puts the
     * finger on the N-th star of a rating bar; `long:TARGET` presses long (the nearest view that takes a long click,
     * or its list row). A finger reaches only the topmost window, and a disabled view or row takes no tap, nor does a
     * view of no size or one outside the screen that no scrolling parent brings in: the host says so and taps nothing.
     */
    private void tap(String target) {
        boolean press = target.startsWith("long:");
        if (press) target = target.substring("long:".length());
        int eq = target.lastIndexOf('=');
        String stars = eq > 0 && target.substring(eq + 1).matches("\\d+") ? target.substring(eq + 1) : null;
        if (stars != null) target = target.substring(0, eq);
        View view = find(target, true);
        if (view == null) {
            System.out.println("tap " + target + (covered(target)
                    ? ": covered by the window over it (close it first); nothing tapped" : ": nothing shown by that id or text"));
            return;
        }
        String unreachable = unreachable(view);
        if (unreachable != null) {
            System.out.println("tap " + target + ": " + unreachable + "; nothing tapped");
            return;
        }
        if (stars != null) {
            rate(target, view, Integer.parseInt(stars));
            return;
        }
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView && !(press ? at.isLongClickable() : at.hasOnClickListeners())) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                if (!list.isEnabled() || (list.getAdapter() instanceof android.widget.ListAdapter
                        && !((android.widget.ListAdapter) list.getAdapter()).isEnabled(position))) {
                    System.out.println("tap " + target + ": row " + position + " is disabled; nothing tapped");
                    return;
                }
                if (press) {
                    // the platform's own long press of a list row (its item long click listener)
                    ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, list, "performLongPress",
                            ClassParameter.from(View.class, at), ClassParameter.from(int.class, position),
                            ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
                } else {
                    list.performItemClick(at, position, list.getItemIdAtPosition(position));
                }
                System.out.println("tap " + target + ": row " + position);
                return;
            }
            if (at.isClickable() || at.hasOnClickListeners() || (press && at.isLongClickable())) {
                if (!at.isEnabled()) {
                    System.out.println("tap " + target + ": " + at.getClass().getSimpleName() + " is disabled; nothing tapped");
                    return;
                }
                if (press && !at.isLongClickable()) {
                    System.out.println("tap long:" + target + ": " + at.getClass().getSimpleName() + " takes no long press; nothing pressed");
                    return;
                }
                if (press) at.performLongClick(); else at.performClick();
                System.out.println("tap " + target + ": " + at.getClass().getSimpleName());
                return;
            }
        }
        System.out.println("tap " + target + ": shown, but nothing there takes a click");
    }

    /**
     * Why a finger can't reach the view, or null if it can: it has no size, or it lies outside the screen, once a
     * scrolling parent has brought it in as a finger would scroll it.
     */
    private String unreachable(View view) {
        laidOut(view.getRootView());
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return view.getClass().getSimpleName() + " has no size (" + view.getWidth() + "x" + view.getHeight() + ")";
        }
        if (!onScreen(view)) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            ShadowLooper.idleMainLooper();
            laidOut(view.getRootView());
        }
        return onScreen(view) ? null : view.getClass().getSimpleName() + " lies outside the screen";
    }

    /** True if part of the view shows inside its window and the screen. */
    private boolean onScreen(View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        View screen = top() == null ? view.getRootView() : top().getWindow().getDecorView();
        return view.getGlobalVisibleRect(shown) && shown.intersect(0, 0, screen.getWidth(), screen.getHeight());
    }

    /** A window the host's looper left unlaid (a dialog's, at times) is laid out as the platform's next frame would. */
    private void laidOut(View window) {
        if (window.getWidth() != 0 && !window.isLayoutRequested()) return;
        View screen = top() == null ? window : top().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
        window.layout(window.getLeft(), window.getTop(), window.getLeft() + window.getMeasuredWidth(),
                window.getTop() + window.getMeasuredHeight());
    }

    /** A finger down and up on the right part of the N-th star, as the rating bar reads a touch. */
    private static void rate(String target, View view, int stars) {
        if (!(view instanceof android.widget.RatingBar)) {
            System.out.println("tap " + target + "=" + stars + ": not a rating bar; nothing tapped");
            return;
        }
        android.widget.RatingBar bar = (android.widget.RatingBar) view;
        // the screen draws its frame (and lays the bar out) before a finger can touch it
        if (bar.getWidth() == 0 || bar.isLayoutRequested()) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // a frame that the host's looper didn't run: the window is laid out as the platform's next frame would
        if (bar.getWidth() == 0 || bar.isLayoutRequested()) {
            View root = bar.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        }
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (stars - 0.1f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        boolean taken = bar.dispatchTouchEvent(down) & bar.dispatchTouchEvent(up);
        System.out.println("tap " + target + "=" + stars
                + (taken ? ": " + bar.getRating() + " stars" : ": the rating bar takes no touch; nothing tapped"));
    }

    /**
     * Types each -Dtype text into its field once the field shows, enabled, in the topmost window (its id entry name, or
     * its hint; a field with neither by its class's simple name). It waits for the field: no pane is scrolled to look.
     */
    private void typeWhatShows() {
        for (Map.Entry<String, String> entry : new ArrayList<>(toType.entrySet())) {
            View field = find(entry.getKey(), false);
            if (field == null && !windows().isEmpty()) field = findByHint(windows().get(0), entry.getKey());
            if (field instanceof EditText && field.isEnabled() && unreachable(field) == null) {
                ((EditText) field).setText(entry.getValue());
                toType.remove(entry.getKey());
                System.out.println("typed into " + entry.getKey() + ": " + entry.getValue());
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static View findByHint(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equals(((EditText) view).getHint().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void shoot(Activity activity, String name) throws Exception {
        if (activity == null) return;
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // the dialogs showing over it, centred, as the window manager puts them, dimming what is behind as they ask
        for (Dialog dialog : dialogsOver(activity)) {
            View window = dialog.getWindow().getDecorView();
            laidOut(window);
            android.view.WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            if ((attrs.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getName() + " shown: " + png.getAbsolutePath());
    }
}
