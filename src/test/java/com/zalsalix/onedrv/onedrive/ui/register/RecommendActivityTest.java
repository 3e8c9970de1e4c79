package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.license.DriverInfo;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The registration's first step: the driver's license state is loaded and handed on to the upload screen. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {
    static final String LICENSE = "{\"drvLicense\":\"Y\",\"drvLicenseUrl\":\"http://127.0.0.1:1/d.jpg\",\"carLicense\":\"N\","
            + "\"profLicense\":\"N\",\"Name\":\"王小明\",\"review_msg\":\"待補件\"}";

    @Rule
    public final LocalBackend backend = new LocalBackend();

    private RecommendActivity open() {
        GlobalState.orderNo = "0912345678";
        PrefsHelper.writeString(RuntimeEnvironment.getApplication(), PrefsHelper.dphVarsPrefs, "UUID", "U-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class)
                .putExtra("UPLOAD_IS_CHANGE_LICENSE", true);
        return Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
    }

    private static Intent next(RecommendActivity page) {
        Intent[] next = new Intent[1];
        assertTrue(MainLoop.until(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
        return next[0];
    }

    @Test
    public void loadsTheLicenseStateAndHandsItToTheUploadScreen() {
        backend.reply(LICENSE);
        RecommendActivity page = open();
        Intent upload = next(page);

        assertEquals(UploadLicenseActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("待補件", upload.getStringExtra("UPLOAD_LICENSE_REVIEW_MSG"));
        assertEquals("王小明", ((DriverInfo) upload.getParcelableExtra("UPLOAD_DRIVER_INFO")).getName());
        assertTrue(upload.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false));
        assertNotNull(upload.getParcelableExtra("UPLOAD_LICENSE_STATE"));
        assertTrue(page.isFinishing());
        assertTrue(backend.body().contains("0912345678") && backend.body().contains("U-1"));
    }

    @Test
    public void aFailedLoadOffersARetryThatLoadsAgain() {
        backend.reply("down");
        RecommendActivity page = open();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("無法取得開通資料", ((TextView) retry.findViewById(R.id.message)).getText().toString());

        backend.reply(LICENSE);
        MainScreen.tap(retry, "重試");
        assertTrue(MainLoop.until(() -> backend.hits() == 2));
    }
}
