package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of starting the app (README): Robolectric creates the app's own Application, then the
 * launcher activity is started as a tap on its icon would, or the activity named by -Dactivity=CLASS as an
 * intent would. Each screen reached is written to target/screenshots/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        platform();
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        Activity activity = launch(intent);
        // each screen the app goes on to, as it starts them (waiting up to -Dwait=SECONDS, 20 by default, for each)
        while (activity != null) {
            long deadline = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 20);
            Intent next = null;
            while (next == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
                // the platform's own screens (settings) are not the app's
                if (next != null && (next.getComponent() == null
                        || !next.getComponent().getPackageName().equals(activity.getPackageName()))) next = null;
            }
            activity = next == null ? null : launch(next);
        }
    }

    /**
     * What the device does for the app: the user allows the permissions the app asks for, and a bound service of the
     * app is created and its binder handed to the binding screen.
     */
    private static void platform() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS | android.content.pm.PackageManager.GET_SERVICES);
        if (info.requestedPermissions != null) org.robolectric.Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
        if (info.services == null) return;
        for (android.content.pm.ServiceInfo service : info.services) {
            android.content.ComponentName component = new android.content.ComponentName(app, service.name);
            Intent bind = new Intent().setComponent(component);
            android.os.IBinder binder = Robolectric.buildService(
                    Class.forName(service.name).asSubclass(android.app.Service.class), bind).create().get().onBind(bind);
            if (binder != null) org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        }
    }

    /** Creates the activity; as on a device, one that finishes in onCreate is not started or shown. */
    private static Activity launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (controller.get().isFinishing()) {
            System.out.println(controller.get().getClass().getName() + " finished in onCreate");
            return controller.get();
        }
        controller.start().postCreate(null).resume().visible();
        shoot(controller.get());
        return controller.get();
    }

    private static void shoot(Activity activity) throws Exception {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // the dialogs showing over it, centred, as the window manager puts them
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            if (window.getWidth() == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getName() + " shown: " + png.getAbsolutePath());
    }
}
