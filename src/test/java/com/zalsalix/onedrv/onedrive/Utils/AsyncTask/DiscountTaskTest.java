package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.context;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.pref;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runThrough;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runToDone;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The discount table: the stored version goes out; a new table replaces the stored one, flag by service. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private int discount(String key) {
        return context().getSharedPreferences(PrefsHelper.discountTablePrefs, 0).getInt(key, -1);
    }

    @Test
    public void aNewTableReplacesTheStoredOneAndItsVersionGoesOutNextTime() throws Exception {
        context().getSharedPreferences(PrefsHelper.discountTablePrefs, 0).edit().putInt("old_x", 1).commit();
        backend.reply("{\"ver_status\":\"new\",\"version\":\"v2\",\"dflag_data_no\":{\"A\":0,\"B\":1},"
                + "\"data\":{\"svc1\":[5,10]}}");
        runToDone(cb -> new DiscountTask(context(), cb));
        assertEquals(5, discount("A_svc1"));
        assertEquals(10, discount("B_svc1"));
        assertEquals(-1, discount("old_x"));
        assertEquals("v2", pref(PrefsHelper.discountTablePrefs, "version"));

        backend.reply("{\"ver_status\":\"valid\"}");
        runToDone(cb -> new DiscountTask(context(), cb));
        assertEquals("v2", new JSONObject(backend.body()).getString("version"));
        assertEquals(5, discount("A_svc1"));
    }
}
