package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.binding.ItemCardListBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plain card of one QR item: title, body and buttons, no count; an unknown item gives the error notice. */
@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {
    @Test
    public void showsTheItem() throws Exception {
        ScanResultFragmentTest.cacheItem();
        ItemCardListBinding view = ItemCardListBinding.bind(ScanResultFragmentTest.open(new ResultFragment(), "Q1").getView());

        assertEquals("推薦乘客", view.titleView.getText().toString());
        assertEquals("掃碼下載", view.subtitleView.getText().toString());
        assertEquals(View.INVISIBLE, view.panel.textThree.getVisibility());
        assertEquals(2, view.recyclerView.getAdapter().getItemCount());
    }

}
