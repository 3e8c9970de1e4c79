package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.binding.ItemCardListBinding;
import app.binding.ItemFeatureCardBinding;
import app.pay.model.RecommendItem;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The QR item cards: the referral card (title, body, buttons and the fetched count) and the plain card (no count). */
@RunWith(RobolectricTestRunner.class)
public class ScanResultFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** Puts a QR item with two buttons in the cache, as the server's list does. */
    static void cacheItem() throws Exception {
        String button = "{\"IconUrl\":\"http://127.0.0.1:1/i.png\",\"Page\":\"p\",\"Parameter\":{}}";
        GlobalState.connectionManager.getItemsById().put("Q1", new RecommendItem(new JSONObject(
                "{\"Id\":\"Q1\",\"Title\":\"推薦乘客\",\"Body\":\"掃碼下載\",\"IconUrl\":\"\",\"Buttons\":[" + button + "," + button + "]}")));
    }

    /** Adds the fragment, with the qrId argument, to a plain activity. */
    static <T extends Fragment> T open(T fragment, String qrId) {
        Bundle args = new Bundle();
        args.putString("qrId", qrId);
        fragment.setArguments(args);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** A missing item gives the error notice instead of the card. */
    static void assertErrorNotice() {
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("資訊錯誤，請重開APP後再嘗試", ((TextView) notice.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void showsTheItemAndTheFetchedCount() throws Exception {
        GlobalState.nickname = "D007";
        cacheItem();
        backend.reply("{\"status\":\"OK\",\"recomSuccessCount\":7}");
        ItemFeatureCardBinding view = ItemFeatureCardBinding.bind(open(new ScanResultFragment(), "Q1").getView());

        assertEquals("推薦乘客", view.panel.textTwo.getText().toString());
        assertEquals("掃碼下載", view.subtitleView.getText().toString());
        assertEquals(View.INVISIBLE, view.panel.textThree.getVisibility());
        assertEquals(2, view.recyclerView.getAdapter().getItemCount());
        assertTrue(MainLoop.until(() -> "7".equals(view.titleView.getText().toString())));
        assertEquals("/api/driver/v1/GetDrvRecomList/Count", backend.path());
        assertEquals("pin12=D007", backend.query());
    }

    @Test
    public void anUnknownItemGivesTheErrorNotice() {
        open(new ScanResultFragment(), "nope");
        assertErrorNotice();
    }

    @Test
    public void thePlainCardShowsTheItemWithoutACount() throws Exception {
        cacheItem();
        ItemCardListBinding view = ItemCardListBinding.bind(open(new ResultFragment(), "Q1").getView());
        assertEquals("推薦乘客", view.titleView.getText().toString());
        assertEquals("掃碼下載", view.subtitleView.getText().toString());
        assertEquals(2, view.recyclerView.getAdapter().getItemCount());
    }
}
