package alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.LocalBackend;

/** The SMS dialog job: the typed number fills the template, which is texted to the service's number. */
@RunWith(RobolectricTestRunner.class)
public class SmsDialogsTest {
    @Rule
    public final LocalBackend backend = new LocalBackend().reply("{\"phone\":[\"0911000111\"]}");

    @Test
    public void submitTextsTheFilledTemplateToTheServiceNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Sms";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0911000111")), sms);

        Dialog dialog = SmsDialogs.createSmsDialog(activity, "REG@phone@", "輸入手機號碼後送出");
        dialog.show();
        TextView body = dialog.findViewById(R.id.sms_dialog_tv);
        assertEquals(View.VISIBLE, body.getVisibility());
        ((EditText) dialog.findViewById(R.id.sms_dialog_edt)).setText("0922333444");
        dialog.findViewById(R.id.sms_dialog_btn_right).performClick();
        assertFalse(dialog.isShowing());

        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals("smsto:0911000111", started.intent.getData().toString());
        assertEquals("REG0922333444", started.intent.getStringExtra("sms_body"));
        assertEquals(4100, started.requestCode);
    }
}
