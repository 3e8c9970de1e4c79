package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The bank account edit screen: the account handed over, editable only when the server's flag is "U". */
@RunWith(RobolectricTestRunner.class)
public class BankAccountFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private View open(String canEditFlag) throws Exception {
        BankAccountFragment screen = new BankAccountFragment();
        Bundle args = new Bundle();
        args.putString("state", "ok");
        args.putString("bankCode", "004");
        args.putString("bankDeptCode", "0041");
        args.putString("bankAccount", "123456");
        args.putString("bankAccountUser", "王大明");
        args.putString("canEditFlag", canEditFlag);
        screen.setArguments(args);
        fixture.main(screen);
        return screen.requireView();
    }

    @Test
    public void theAccountIsShownAndEditableOnlyWithFlagU() throws Exception {
        View editable = open("U");
        assertEquals("123456", ((EditText) editable.findViewById(R.id.editText17)).getText().toString());
        assertEquals("王大明", ((EditText) editable.findViewById(R.id.editText20)).getText().toString());
        assertEquals("004", ((TextView) editable.findViewById(R.id.bank_name_for_show)).getText().toString());
        assertTrue(editable.findViewById(R.id.editText17).isEnabled());
        assertEquals(View.VISIBLE, editable.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, editable.findViewById(R.id.info_box).getVisibility());

        View readOnly = open("N");
        assertFalse(readOnly.findViewById(R.id.editText17).isEnabled());
        assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, readOnly.findViewById(R.id.info_box).getVisibility());
    }

    @Test
    public void theBankListKeepsTheButtonsOffUntilItIsClosedWithoutAChoice() throws Exception {
        fixture.backend().answer("/oneWeb/cgi/get.do/bankListGet",
                "{\"status\":\"OK\",\"data\":[{\"name\":\"臺灣銀行\",\"bank_code\":\"004\"}]}");
        View view = open("U");
        view.findViewById(R.id.select_bank_layout).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list) != null));
        Dialog list = ShadowDialog.getLatestDialog();
        assertFalse(view.findViewById(R.id.button).isEnabled());

        // the back key closes the list without a choice
        list.cancel();
        assertTrue(MainLoop.until(() -> view.findViewById(R.id.button).isEnabled()));
    }
}
