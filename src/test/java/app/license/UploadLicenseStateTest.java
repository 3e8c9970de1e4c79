package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check's reply: only "Y" counts as uploaded, a missing flag fails, and the state survives a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class UploadLicenseStateTest {

    @Test
    public void parsesFlagsAndSurvivesParcel() throws Exception {
        JSONObject reply = new JSONObject()
                .put("drvLicense", "Y").put("drvLicenseUrl", "https://img.example/drv.jpg")
                .put("carLicense", "y")
                .put("profLicense", "N");
        UploadLicenseState state = UploadLicenseState.Companion.fromJson(reply);

        assertTrue(state.getDrvLicense().isUploadedOrDownloaded());
        assertEquals("https://img.example/drv.jpg", state.getDrvLicense().getImageUrl());
        assertEquals(UploadState.NON_UPLOAD, state.getCarLicense().getUploadState());
        assertFalse(state.getProfLicense().isUploading());

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(state, UploadLicenseState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test(expected = JSONException.class)
    public void missingFlagFails() throws Exception {
        UploadLicenseState.Companion.fromJson(new JSONObject().put("drvLicense", "Y").put("carLicense", "Y"));
    }
}
