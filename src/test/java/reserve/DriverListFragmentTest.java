package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearTwoTextBinding;
import app.binding.ListScreenBinding;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** A group's driver list, opened as the group list opens it: its members, a typed team number added and the list asked again; a failed load tells why and goes back. */
@RunWith(RobolectricTestRunner.class)
public class DriverListFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static DriverListFragment group() {
        Bundle args = new Bundle();
        args.putString("groupId", "G1");
        args.putString("groupName", "機場群");
        DriverListFragment screen = new DriverListFragment();
        screen.setArguments(args);
        return screen;
    }

    private DriverListFragment open() throws Exception {
        DriverListFragment screen = group();
        fixture.main(screen);
        return screen;
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void listsTheMembersAndAddsATypedDriver() throws Exception {
        AtomicReference<String> listed = fixture.backend().answer("/api/v1/driverbookinggroup/getmidlist", "{\"DriverInformationList\":[{\"Mvpn\":\"10001\"}]}");
        ListScreenBinding views = ListScreenBinding.bind(open().requireView());
        RecyclerView list = views.recyclerView;
        assertEquals("司機管理: 機場群", views.includeHeader.titleText.getText().toString());
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1));
        assertTrue(listed.get().contains("BrimeLor=G1"));
        assertEquals("10001", LinearTwoTextBinding.bind(list.getChildAt(0)).secondaryText.getText().toString());

        AtomicReference<String> added = fixture.backend().answer("/api/v1/driverbookinggroup", "{}");
        listed.set(null);
        views.includeHeader.actionButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "請輸入五碼隊編", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        EditText code = findInput(dialog.getWindow().getDecorView());
        code.setText("20002");
        MainScreen.tap(dialog, "新增司機");

        assertTrue(MainLoop.until(() -> added.get() != null && listed.get() != null));
        assertTrue(added.get().startsWith("/api/v1/driverbookinggroup?BrimeLor=G1 "));
        assertTrue(added.get().contains("20002"));
    }

    private static EditText findInput(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = findInput(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aFailedLoadTellsWhyAndItsButtonGoesBackOneScreen() throws Exception {
        fixture.backend().on("/api/v1/driverbookinggroup/getmidlist", exchange -> {
            byte[] out = "{\"Message\":\"查無此群組\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        androidx.fragment.app.Fragment below = new androidx.fragment.app.Fragment();
        fixture.main(below);
        MainScreen.show(fixture.main(), group());
        assertTrue(MainLoop.until(() -> "查無此群組".equals(message())));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "了解");
        assertNull(MainScreen.shown(fixture.main(), DriverListFragment.class));
        assertTrue(below.isAdded());
    }
}
