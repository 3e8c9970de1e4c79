package app.qrscan;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.net2.Result;

import com.zalsalix.onedrv.onedrive.R;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The scan screens' host: one plain activity whose view model the screens share, as they do in MainActivity. */
final class QrScreens {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    <F extends Fragment> F show(F screen) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        return screen;
    }

    VehicleCheckViewModel model() {
        return new ViewModelProvider(activity).get(VehicleCheckViewModel.class);
    }

    /** Enters a team number on the scanner screen and waits for the looked-up driver. */
    UserData enterTeamNumber(String number) {
        ScannerFragment scanner = show(new ScannerFragment());
        scanner.rootBinding.inputField.setText(number);
        scanner.rootBinding.actionButton.performClick();
        assertTrue(MainLoop.until(() -> model().getResults().getValue() != null));
        return (UserData) ((Result<?>) model().getResults().getValue()).getOrNull();
    }

    /** Waits for a dialog other than the given one and gives its message. */
    static String awaitDialog(Dialog before) {
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Taps a MessageDialogs button: 0 the first, 1 the second. */
    static void press(int button) {
        ViewGroup actions = ShadowDialog.getLatestDialog().findViewById(R.id.vertical_actions);
        actions.getChildAt(button * 2).performClick();
    }

    /** Answers each request under the path by its body. */
    static void serve(LocalBackend backend, String path, Function<String, String> reply) {
        backend.on(path, exchange -> {
            byte[] out = reply.apply(backend.body()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    static String packet(String fields) {
        return "{\"status\":\"OK\",\"pkt_json\":[{" + fields + "}]}";
    }

    static final String DRIVER = packet("\"rtid\":\"1\",\"rt_pin12\":\"P12\",\"rt_mvpn\":\"12345\",\"rt_mid\":\"M1\"");
}
