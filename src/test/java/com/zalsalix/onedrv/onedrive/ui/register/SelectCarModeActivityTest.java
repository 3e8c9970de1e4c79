package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.register.selectCarMode.SelectCarModeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.LocalBackend;

/**
 * The car-mode step of the registration: the business areas come from the server, and a form
 * with a malformed ID number shows its hint and sends nothing when 送出 is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCarModeActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen
    public void citiesFromServerAndBadIdNumberIsHeldBack() throws Exception {
        backend.reply("{\"data\":[\"臺北市\",\"花蓮縣\"]}");
        SelectCarModeActivity activity = Robolectric.buildActivity(SelectCarModeActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        for (int i = 0; i < 50 && spinner.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("花蓮縣", spinner.getAdapter().getItem(1));

        int hits = backend.hits();
        ((android.widget.EditText) activity.findViewById(R.id.email_edit)).setText("王小明");
        ((android.widget.EditText) activity.findViewById(R.id.phone_edit)).setText("a123456789");
        View submit = activity.findViewById(R.id.submit_button);
        assertTrue(submit.getGlobalVisibleRect(new Rect())); // 送出 stands on the screen, under the form that scrolls
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_five).getVisibility());
        assertEquals(hits, backend.hits());
    }
}
