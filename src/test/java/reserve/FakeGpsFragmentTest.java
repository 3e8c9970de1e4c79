package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.binding.FragmentFakeGpsBinding;
import app.net2.PrefsHelper;

import app.state.GlobalState;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The test location screen: the seeded places fill the coordinates and done applies them; bad input is refused, an added place is listed, a long press removes it. */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private FragmentFakeGpsBinding open() throws Exception {
        FakeGpsFragment screen = new FakeGpsFragment();
        fixture.main(screen);
        return FragmentFakeGpsBinding.bind(screen.requireView());
    }

    private static void collectInputs(View view, ArrayList<EditText> inputs) {
        if (view instanceof EditText) inputs.add((EditText) view);
        if (!(view instanceof android.view.ViewGroup)) return;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectInputs(((android.view.ViewGroup) view).getChildAt(i), inputs);
    }

    @Test
    public void aSeededPlaceFillsTheCoordinatesAndDoneAppliesThem() throws Exception {
        FragmentFakeGpsBinding views = open();
        assertEquals(16, views.locationContainer.getChildCount());
        Button taipei = (Button) views.locationContainer.getChildAt(14);
        assertEquals("台北車站(25.045551,121.515051)", taipei.getText().toString());

        taipei.performClick();
        assertEquals("25.045551,121.515051", views.coordinateInput.getText().toString());
        views.toolbar.actionButton.performClick();

        assertEquals(25.045551, GlobalState.filteredLatitude, 0);
        assertEquals(121.515051, GlobalState.filteredLongitude, 0);
        // the app's position is now the test location
        assertEquals(25.045551, GlobalState.getCurrentLatitude(), 0);
        assertEquals(121.515051, GlobalState.getCurrentLongitude(), 0);
        assertEquals("121.515051", PrefsHelper.readString(fixture.main(), PrefsHelper.dphVarsPrefs, "FAKE_LON", ""));
        assertNull(MainScreen.shown(fixture.main(), FakeGpsFragment.class));
    }

    @Test
    public void badInputIsRefusedAndAnAddedPlaceIsListedUntilLongPressed() throws Exception {
        FragmentFakeGpsBinding views = open();
        double before = GlobalState.filteredLatitude;
        views.coordinateInput.setText("25.04");
        views.toolbar.actionButton.performClick();
        assertEquals(View.VISIBLE, views.errorText.getVisibility());
        assertEquals(before, GlobalState.filteredLatitude, 0);

        views.addButton.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<EditText> inputs = new ArrayList<>();
        collectInputs(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText("車隊總部");
        inputs.get(1).setText("25.1");
        inputs.get(2).setText("121.2");
        MainScreen.tap(dialog, "新增");

        assertEquals(17, views.locationContainer.getChildCount());
        Button added = (Button) views.locationContainer.getChildAt(16);
        assertEquals("車隊總部(25.1,121.2)", added.getText().toString());
        added.performLongClick();
        assertEquals(16, views.locationContainer.getChildCount());
        assertEquals(16, new org.json.JSONArray(PrefsHelper.readString(fixture.main(), PrefsHelper.fakeGpsPrefs, "data", "")).length());
    }
}
