package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.analytics.CommandFactory;
import app.event.EventMessage;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ServiceListLoadTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The task manager on the start-up's post list (its service ids) and on the driver's plan (the upgrade prompt). */
@RunWith(RobolectricTestRunner.class)
public class PostListAndPlanTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private final List<String> shown = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onMessage(EventMessage event) {
        shown.add(event.payload.optJSONObject("data") == null ? "" : event.payload.optJSONObject("data").optString("msg"));
    }

    @After
    public void reset() {
        EventBus.getDefault().unregister(this);
        GlobalState.routeList.clear();
        GlobalState.notifyList.clear();
        GlobalState.billingCode = "";
    }

    @Test
    public void theServiceIdsAreReadOnceTheStartUpKeepsThePostList() {
        fixture.backend().answer("/GetSvcJson/api/project/doact", "{\"status\":\"ok\",\"data\":{\"table_output\":[{\"rt_json\":"
                + "{\"lastUpdate\":\"T1\",\"svcMaster\":{},\"svcPost\":{\"listSvcId\":[{\"svcId\":\"POST\",\"svcName\":\"發文\","
                + "\"workrest\":[],\"listKey\":[]},{\"svcId\":\"BOOK\",\"svcName\":\"長照接送\",\"workrest\":[],\"listKey\":[]}]}}}]}}");
        new ServiceListLoadTask(RuntimeEnvironment.getApplication(), null).execute();
        assertTrue(MainLoop.until(() -> GlobalState.notifyList.size() == 2));
        assertEquals("POST", GlobalState.notifyList.get(0));
        assertEquals(2, GlobalState.routeList.size());
    }

    @Test
    public void anAwardOrderBarredToTheOuterPlanPromptsTheUpgrade() throws Exception {
        fixture.main(new Fragment());
        EventBus.getDefault().register(this);
        GlobalState.billingCode = "outer";
        fixture.backend().answer("/dphApi/cgi/get.do/listDphWidGetV2", "{\"status\":\"OK\",\"cmd\":\"award\",\"more\":\"0\",\"data\":"
                + "{\"wid\":\"W2\",\"bar\":1,\"msg\":\"{松高路19號} 新光三越\",\"to_msg\":\"往內湖\",\"gpsy\":" + GlobalState.getCurrentLatitude()
                + ",\"gpsx\":" + GlobalState.getCurrentLongitude() + "}}");
        EventBus.getDefault().post(CommandFactory.buildGetListBidEvent(false, true));
        assertTrue(MainLoop.until(() -> shown.stream().anyMatch(msg -> msg.endsWith("請升級方案才能接"))));
    }
}
