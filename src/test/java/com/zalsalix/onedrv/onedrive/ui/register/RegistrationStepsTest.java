package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.binding.DetailsPanelBinding;
import app.binding.InfoPanelBinding;
import app.license.DriverInfo;
import app.license.UploadLicenseState;
import app.net2.LoginConfig;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.LoadPermissionActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.register.selectCarMode.SelectCarModeActivity;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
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

/** The registration's steps after the car mode: license state, license upload and waiting for the review. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationStepsTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    // RecommendActivity: The registration's first step: the driver's license state is loaded and handed on to the upload screen.
    static final String LICENSE = "{\"drvLicense\":\"Y\",\"drvLicenseUrl\":\"http://127.0.0.1:1/d.jpg\",\"carLicense\":\"N\","
            + "\"profLicense\":\"N\",\"Name\":\"王小明\",\"review_msg\":\"待補件\"}";

    private org.robolectric.android.controller.ActivityController<RecommendActivity> controller;

    private RecommendActivity recommend() {
        GlobalState.gprsNo = "0912345678";
        PrefsHelper.writeString(RuntimeEnvironment.getApplication(), PrefsHelper.dphVarsPrefs, "UUID", "U-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class)
                .putExtra("UPLOAD_IS_CHANGE_LICENSE", true);
        controller = Robolectric.buildActivity(RecommendActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent next(RecommendActivity page) {
        Intent[] next = new Intent[1];
        assertTrue(MainLoop.until(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
        return next[0];
    }

    @Test
    public void loadsTheLicenseStateAndHandsItToTheUploadScreen() {
        backend.reply(LICENSE);
        RecommendActivity page = recommend();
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
    public void aFailedLoadOffersARetryThatLoadsAgainAndGoesOn() {
        backend.reply("down");
        RecommendActivity page = recommend();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("無法取得開通資料", ((TextView) retry.findViewById(R.id.message)).getText().toString());

        // an event handed on while it waits is joined with its own recommender
        android.os.Bundle event = new android.os.Bundle();
        event.putString("page", "upgradeResult");
        event.putString("param", "{\"recommender_mvpn\":\"10086\"}");
        controller.newIntent(new Intent(page, RecommendActivity.class).putExtra("event", event));
        assertTrue(MainLoop.until(() -> backend.hits() == 2));
        assertTrue(backend.body().contains("10086"));

        backend.reply(LICENSE);
        MainScreen.tap(retry, "重試");
        assertEquals(UploadLicenseActivity.class.getName(), next(page).getComponent().getClassName());
    }

    // UploadLicenseActivity: The license upload step: the three licenses' states, their hints, and going on only once all three are in.
    private UploadLicenseActivity upload(String carLicense) throws Exception {
        GlobalState.gprsNo = "0912345678";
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
        UploadLicenseActivity page = upload("Y");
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
    public void aMissingLicenseHoldsSubmitUntilItsCameraPictureIsUploadedAndShownOnTheCard() throws Exception {
        UploadLicenseActivity page = upload("N");
        DetailsPanelBinding view = DetailsPanelBinding.bind(((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(view.btnSubmit.isEnabled());

        MainScreen.tap(view.getRoot(), "行照");
        DialogFragment picker = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("carLicense");
        PrefsHelper.writeString(page, PrefsHelper.dphVarsPrefs, "UUID", "U-1");
        shadowOf(page.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AtomicReference<String> sent = backend.answer("/DriverImg/UploadImg.ashx", "{\"code\":0,\"data\":\"" + backend.url("/car.png") + "\"}");
        byte[] picture = Files.readAllBytes(Paths.get("stubs/picture.png"));
        backend.on("/car.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        MainScreen.tap(picker.getDialog(), "拍照");
        // the device's camera writes its picture where the app asked and answers OK
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Files.write(new File(page.getFilesDir(), "temp.jpg").toPath(), picture);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, new Intent());

        assertTrue(MainLoop.until(() -> view.btnSubmit.isEnabled() && view.pbCarLicenseLoading.getVisibility() == View.GONE));
        assertTrue(sent.get().contains("carLicense") && sent.get().contains("U-1") && sent.get().contains("PNG"));
    }

    // WaitVerifyActivity: Waiting for the review: the login is asked again; once open, "next" goes on, while waiting "update" reopens the registration.
    private WaitVerifyActivity page;

    private InfoPanelBinding waitVerify(String login) {
        GlobalState.gprsNo = "0912345678";
        backend.reply(login);
        page = Robolectric.buildActivity(WaitVerifyActivity.class).setup().get();
        return InfoPanelBinding.bind(((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static boolean shows(TextView view, String text) {
        return text.equals(view.getText().toString());
    }

    @Test
    public void anOpenedAccountGoesOnToThePermissions() {
        InfoPanelBinding view = waitVerify("{\"status\":\"OK\"}");
        assertTrue(MainLoop.until(() -> shows(view.textOne, "下一步")));
        assertEquals(1, GlobalState.verifyStatus);

        view.textOne.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LoadPermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whileWaitingUpdateReopensTheRegistration() {
        InfoPanelBinding view = waitVerify("{\"status\":\"OK\",\"state\":\"waitVerify\"}");
        assertTrue(MainLoop.until(() -> backend.hits() >= 1 && shows(view.textTwo, "更新資料")));
        assertEquals("離開APP", view.textOne.getText().toString());

        view.textTwo.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginConfig.LoginState.WAIT_VERIFY.ordinal(), next.getIntExtra("LOGIN_STATE", -1));
    }
}
