package app.log;

import static org.junit.Assert.assertEquals;

import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paper voucher help shows the voucher pictures the pay help reply names; an empty one is left out. */
@RunWith(RobolectricTestRunner.class)
public class VoucherInfoTest {

    @Test
    public void vouchersAreTheNamedPicturesInOrder() throws Exception {
        VoucherInfo info = new VoucherInfo(new JSONObject()
                .put("paperVoucher_Meter", "https://img.example/meter.png")
                .put("paperVoucher_Fix", "https://img.example/fix.png"));
        assertEquals(2, info.getVouchers().size());
        assertEquals("https://img.example/meter.png", ((LoginAdItem) info.getVouchers().get(0)).getIconUrl());
        assertEquals("https://img.example/fix.png", ((LoginAdItem) info.getVouchers().get(1)).getIconUrl());
    }

    @Test
    public void missingPicturesGiveNoVouchers() throws Exception {
        VoucherInfo info = new VoucherInfo(new JSONObject().put("paperVoucher_Fix", "https://img.example/fix.png"));
        assertEquals(1, info.getVouchers().size());
        assertEquals(0, new VoucherInfo(new JSONObject()).getVouchers().size());
    }
}
