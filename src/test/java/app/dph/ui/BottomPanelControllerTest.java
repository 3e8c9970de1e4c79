package app.dph.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.analytics.CommandFactory;
import app.binding.ButtonRowBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainScreen;

/** The home screen's bottom panel follows the dispatch state: a trip going to the passenger shows its buttons. */
@RunWith(RobolectricTestRunner.class)
public class BottomPanelControllerTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    @After
    public void offDuty() {
        GlobalState.dutyStatus = -5;
        GlobalState.dispatchMode = 0;
    }

    @Test
    public void aTripGoingToThePassengerShowsItsButtons() throws Exception {
        MainActivity main = screens.open();
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 1;
        EventBus.getDefault().post(CommandFactory.createExtraCommand());
        shadowOf(Looper.getMainLooper()).idle();

        ButtonRowBinding card = ButtonRowBinding.bind(((ViewGroup) main.findViewById(R.id.section_two)).getChildAt(0));
        assertEquals("車抵達", card.tvSubChoice3.getText().toString());
        assertEquals("乘客上車", card.tvMainChoice2.getText().toString());
    }
}
