package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.binding.DetailsPanelBinding;
import app.license.DriverInfo;
import app.license.UploadLicenseState;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.ui.register.selectCarMode.SelectCarModeActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The license upload step: the three licenses' states, their hints, and going on only once all three are in. */
@RunWith(RobolectricTestRunner.class)
public class UploadLicenseActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private UploadLicenseActivity open(String carLicense) throws Exception {
        GlobalState.orderNo = "0912345678";
        backend.reply("{\"data\":{\"drvLicHint\":\"駕照正面\"}}");
        UploadLicenseState state = UploadLicenseState.Companion.fromJson(new JSONObject(
                "{\"drvLicense\":\"Y\",\"profLicense\":\"Y\",\"carLicense\":\"" + carLicense + "\"}"));
        DriverInfo driver = new DriverInfo();
        driver.setName("王小明");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadLicenseActivity.class)
                .putExtra("UPLOAD_LICENSE_STATE", state).putExtra("UPLOAD_DRIVER_INFO", driver)
                .putExtra("UPLOAD_LICENSE_REVIEW_MSG", "待補件");
        return Robolectric.buildActivity(UploadLicenseActivity.class, intent).setup().get();
    }

    @Test
    public void withAllThreeLicensesItGoesOnToTheCarMode() throws Exception {
        UploadLicenseActivity page = open("Y");
        DetailsPanelBinding view = DetailsPanelBinding.bind(((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("待補件", view.tvReviewMessage.getText().toString());
        assertTrue(MainLoop.until(() -> "駕照正面".equals(view.tvDriverLicenseHint.getText().toString())));
        assertTrue(view.btnSubmit.isEnabled());

        view.btnSubmit.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SelectCarModeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("王小明", ((DriverInfo) next.getParcelableExtra("UPLOAD_DRIVER_INFO")).getName());
        assertEquals("待補件", next.getStringExtra("UPLOAD_LICENSE_REVIEW_MSG"));
    }

    @Test
    public void aMissingLicenseHoldsSubmitAndItsCardOffersASource() throws Exception {
        UploadLicenseActivity page = open("N");
        DetailsPanelBinding view = DetailsPanelBinding.bind(((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(view.btnSubmit.isEnabled());

        view.cardCarLicense.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("carLicense"));
    }
}
