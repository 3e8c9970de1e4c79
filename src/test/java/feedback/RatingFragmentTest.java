package feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLoop.until;

import android.app.Dialog;
import android.os.Bundle;

import app.binding.EditRowBinding;
import app.binding.RatingBinding;
import app.net2.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ScreenFixture;

/** The rating screen after a trip: stars and comment sent once, the stored rating dropped; an address correction sent. */
@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private RatingFragment screen;

    @Before
    public void start() throws Exception {
        screen = new RatingFragment();
        Bundle args = new Bundle();
        args.putString("workid", "W77");
        args.putString("info", "台北車站 → 松山機場");
        screen.setArguments(args);
        fixture.main(screen);
    }

    @Test
    public void theStarsAndWrappedCommentAreSentOnceAndTheStoredRatingDropped() throws Exception {
        PrefsHelper.writeString(fixture.main(), PrefsHelper.dphVarsPrefs, "rateWorkid", "W77");
        fixture.backend().reply("{\"status\":\"OK\"}");
        RatingBinding views = RatingBinding.bind(screen.requireView());
        assertEquals("台北車站 → 松山機場", views.infoText.getText().toString());

        views.ratingBar.setRating(3);
        assertEquals("送出", views.submitButton.getText().toString());
        views.commentInput.setText("slow");
        views.submitButton.performClick();
        assertFalse(views.submitButton.isEnabled());

        until(() -> PrefsHelper.readString(fixture.main(), PrefsHelper.dphVarsPrefs, "rateWorkid", "").isEmpty());
        JSONObject sent = new JSONObject(fixture.backend().body());
        assertEquals("/oneWeb/cgi/get.do/drvCommentUser", fixture.backend().path());
        assertEquals(3, sent.getInt("rate"));
        assertEquals("{{slow}}", sent.getString("comment"));
        assertEquals("W77", sent.getString("work_id"));
        assertEquals("", PrefsHelper.readString(fixture.main(), PrefsHelper.dphVarsPrefs, "rateWorkid", ""));
    }

    @Test
    public void aFailedCorrectionCanBeResentAndASentOneLocksTheReportButton() throws Exception {
        RatingBinding views = RatingBinding.bind(screen.requireView());
        views.reportButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditRowBinding edit = EditRowBinding.bind(((android.view.ViewGroup) dialog.findViewById(com.zalsalix.onedrv.onedrive.R.id.content_container)).getChildAt(0));
        fixture.backend().reply("{\"status\":\"ERR\"}");
        edit.editText.setText("地址錯了");
        edit.actionButton.performClick();
        assertFalse(edit.actionButton.isEnabled());
        until(() -> edit.actionButton.isEnabled());
        assertEquals("重新發送", edit.actionButton.getText().toString());
        assertEquals("送出失敗", edit.labelText.getText().toString());

        fixture.backend().reply("{\"status\":\"Ok\"}");
        edit.actionButton.performClick();
        until(() -> edit.actionButton.getText().toString().equals("關閉"));
        assertEquals("W77", new JSONObject(fixture.backend().body()).getString("WorkorderId"));
        assertEquals("地址錯了", new JSONObject(fixture.backend().body()).getString("Content"));
        assertFalse(views.reportButton.isEnabled());
        assertTrue(PrefsHelper.readBoolean(fixture.main(), PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent", false));
        edit.actionButton.performClick();
        assertFalse(dialog.isShowing());
    }
}
