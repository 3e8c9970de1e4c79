package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The voucher card's code-built controls: each shows its word beside or on it and is described by it. */
@RunWith(RobolectricTestRunner.class)
public class VoucherCardTest {
    @Test
    public void galleryCameraAndReassignShowTheirWords() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JSONObject block = new JSONObject().put("svcId", "bookCar").put("stGroup", "gpCfm")
                .put("order", new JSONObject().put("wid", "W1").put("reassign_available", true))
                .put("block", new JSONArray().put(new JSONObject().put("stop", "0")
                        .put("upload", new JSONObject().put("title", "乘車憑證"))));
        ViewGroup card = (ViewGroup) new VoucherCard(activity, block).getView();

        for (String word : new String[] {"相簿", "拍照", "改派"}) {
            ArrayList<View> shown = new ArrayList<>();
            ArrayList<View> described = new ArrayList<>();
            card.findViewsWithText(shown, word, View.FIND_VIEWS_WITH_TEXT);
            card.findViewsWithText(described, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(word, 1, shown.size());
            assertTrue(word, described.get(0).hasOnClickListeners());
        }
    }
}
