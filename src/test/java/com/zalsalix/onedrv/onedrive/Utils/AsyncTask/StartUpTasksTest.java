package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import app.menuconfig.ServiceConfig;
import app.net2.PrefsHelper;
import app.net2.RouteStop;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;
import com.zalsalix.onedrv.onedrive.StartPage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The start-up tasks LoadServiceActivity runs, and the other background tasks of this package, against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String pref(String prefs, String key) {
        return PrefsHelper.readString(context(), prefs, key, "");
    }

    private static void runToDone(Function<LoadServiceActivity.TaskFinishedCallback, AsyncTask> task) {
        boolean[] done = new boolean[1];
        task.apply(() -> done[0] = true).execute(new String[0]);
        assertTrue(MainLoop.until(() -> done[0]));
    }

    private static void runThrough(AsyncTask task) throws Exception {
        task.execute(new String[0]);
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer an AsyncResultCallback gets: the result, then on failure the exception. */
    private final AtomicReference<Object[]> answer = new AtomicReference<>();
    private final AsyncResultCallback callback = new AsyncResultCallback() {
        @Override
        public void onSuccess(Object result) {
            answer.set(new Object[]{result});
        }

        @Override
        public void onFailure(Object result, String request, String response, Exception e) {
            answer.set(new Object[]{result, e});
        }
    };

    /** The driver's record as the login answer gives it (the function switches as they were). */
    private static void login(JSONObject data) throws Exception {
        ServiceConfig config = GlobalState.serviceConfig;
        StartPage.keepLoginAnswer(new JSONObject().put("data", data));
        GlobalState.serviceConfig = config;
    }

    private Object[] answer(AsyncTask task) {
        task.execute(new String[0]);
        assertTrue(MainLoop.until(() -> answer.get() != null));
        return answer.getAndSet(null);
    }

    // AnnouncementTask
    @Test
    public void putsTheDriversFunctionsAndReportsDoneEvenWhenTheServerIsDown() throws Exception {
        login(new JSONObject().put("mid", "M1").put("chat_fun", "1"));
        runToDone(cb -> new AnnouncementTask(context(), cb));
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("/oneWeb/cgi/get.do/oneDrvAnnounce", backend.path());
        assertEquals("M1", sent.getString("mid"));
        assertEquals("1", sent.getJSONObject("car_func").getString("chat_fun"));
        assertEquals("1", sent.getJSONObject("car_func").getString("widpay"));

        backend.stop();
        runToDone(cb -> new AnnouncementTask(context(), cb));
    }

    // AppVersionTask
    private Object appVersion() {
        return answer(new AppVersionTask(context(), callback)).length;
    }

    @Test
    public void keepsTheThreeUrlsAndSaysSo() throws Exception {
        backend.reply("{\"version\":\"2.0\",\"HelpUrl\":\"http://h\",\"ServiceTermsUrl\":\"http://t\"}");
        assertEquals(1, appVersion());
        assertEquals("login_json", new JSONObject(backend.body()).getString("name"));
        assertEquals("2.0", pref(PrefsHelper.loginHelpPrefs, "version"));
        assertEquals("http://h", pref(PrefsHelper.loginHelpPrefs, "helpUrl"));
        assertEquals("http://t", pref(PrefsHelper.loginHelpPrefs, "privacyPolicyUrl"));
    }

    // CommentTask
    private Object[] comment() {
        return answer(new CommentTask("W1", 2, "late", callback));
    }

    @Test
    public void putsTheRatingAndReportsSuccess() throws Exception {
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("新增客訴單成功", comment()[0]);
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("W1", sent.getString("work_id"));
        assertEquals(2, sent.getInt("rate"));
        assertEquals("late", sent.getString("comment"));
    }

    @Test
    public void aRefusalCarriesTheServersMessage() {
        backend.reply("{\"status\":\"ERR\",\"msg\":\"已評價\"}");
        Object[] r = comment();
        assertEquals("新增客訴單失敗", r[0]);
        assertEquals("已評價", ((Exception) r[1]).getMessage());

        backend.reply("oops");
        assertEquals("新增客訴單失敗", comment()[0]);
    }

    // DayNotifyTask
    @Test
    public void keepsTheTopicOnlyWhenOk() throws Exception {
        GlobalState.driverMid = "M1";
        backend.reply("{\"status\":\"OK\",\"msg\":\"topic-1\"}");
        runToDone(cb -> new DayNotifyTask(context(), cb));
        assertEquals("topic-1", GlobalState.lastTopicName);
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
        assertEquals("/oneWeb/cgi/get.do/drvGetDayNotifyMsg", backend.path());

        backend.reply("{\"status\":\"ERR\",\"msg\":\"topic-2\"}");
        runToDone(cb -> new DayNotifyTask(context(), cb));
        assertEquals("topic-1", GlobalState.lastTopicName);
        GlobalState.lastTopicName = "";
    }

    // DiscountTask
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

    // DispatchMessageTask
    @Test
    public void okSetsTheSwitchAndTextAndAFailureWithoutTextTurnsDispatchOn() throws Exception {
        GlobalState.fleetId = "F1";
        GlobalState.carNo = "CAR-1";
        backend.reply("{\"status\":\"OK\",\"dispatch\":false,\"body\":\"停派\"}");
        runThrough(new DispatchMessageTask());
        assertTrue(backend.query().contains("fleetid=F1"));
        assertTrue(backend.query().contains("carno=CAR-1"));
        assertEquals(false, GlobalState.isFirstLaunch);
        assertEquals("停派", GlobalState.deviceUuid);

        GlobalState.deviceUuid = "";
        backend.reply("down");
        runThrough(new DispatchMessageTask());
        assertEquals(true, GlobalState.isFirstLaunch);
    }

    // DriverScoreTask
    private String score() {
        AtomicReference<Object> out = new AtomicReference<>();
        new DriverScoreTask(context(), out::set).execute(new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get().toString();
    }

    @Test
    public void postsTheCarAndShowsScoreAndCount() throws Exception {
        GlobalState.fleetId = "F1";
        backend.reply("{\"score\":\"95\",\"total_num\":\"12\"}");
        assertEquals("95   12份", score());
        assertEquals("POST", backend.method());
        assertEquals("F1", new JSONObject(backend.body()).getString("fleetid"));

        backend.reply("{}");
        assertEquals("-   -份", score());
    }

    // GaiPaiTask
    @Test
    public void cachesOnlyAnOkMessage() {
        GlobalState.fleetId = "F1";
        backend.reply("{\"status\":\"ERR\"}");
        runToDone(cb -> new GaiPaiTask(context(), cb));
        assertEquals("", pref(PrefsHelper.dphVarsPrefs, "gaiPai"));
        assertTrue(backend.query().contains("fleetid=F1"));

        String ok = "{\"status\":\"OK\",\"bookReassignEnabled\":true}";
        backend.reply(ok);
        runToDone(cb -> new GaiPaiTask(context(), cb));
        assertEquals(ok, pref(PrefsHelper.dphVarsPrefs, "gaiPai"));
        assertTrue(PrefsHelper.readBoolean(context(), PrefsHelper.dphVarsPrefs, "bookReassignEnabled", false));
    }

    // MidZoneLoadTask
    public static final String ZONES = "{\"status\":\"OK\",\"version\":\"v3\",\"ver_status\":\"new\",\"zone\":{\"Z1\":{\"zonename\":\"東區\","
            + "\"zonetype\":\"A\",\"xy_list\":[[\"121500000\",\"25000000\"],[\"121600000\",\"25100000\"]],"
            + "\"xy_center\":{\"x\":\"121550000\",\"y\":\"25050000\"}}}}";

    @Test
    public void keepsANewListAndRebuildsTheZonesFromTheCacheWhenTheServerFails() throws Exception {
        login(new JSONObject().put("fleet", "F1").put("fake_fleetid", "F1").put("guarantee_id", "G1"));
        backend.reply(ZONES);
        runToDone(cb -> new MidZoneLoadTask(context(), cb));
        assertEquals("A1", new JSONObject(backend.body()).getString("ztype"));
        assertEquals("G1", new JSONObject(backend.body()).getString("guarantee_id"));
        assertEquals("v3", pref("SERVICE_LIST", "version"));
        assertEquals(1, GlobalState.historyList.size());
        RouteStop zone = (RouteStop) GlobalState.historyList.get(0);
        assertEquals("Z1", zone.title);
        assertEquals(25.05, zone.location.latitude, 1e-9);
        assertEquals(2, zone.waypoints.size());

        GlobalState.historyList.clear();
        backend.stop();
        runToDone(cb -> new MidZoneLoadTask(context(), cb));
        assertEquals(1, GlobalState.historyList.size());
    }

    @Test
    public void aFirstStartWithNoZonesKeptStillReportsDoneWhenTheServerFails() throws Exception {
        login(new JSONObject().put("fleet", "F1").put("fake_fleetid", "F1").put("guarantee_id", "G1"));
        backend.stop();
        runToDone(cb -> new MidZoneLoadTask(context(), cb));
    }

    // PayGatewayTask
    private Object payGateway() {
        return answer(new PayGatewayTask(callback))[0];
    }

    @Test
    public void sendsTheWorkInOneJsonParameter() throws Exception {
        GlobalState.activeWorkId = "W1";
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("OK", payGateway());
        JSONObject sent = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("pay_hgw", sent.getString("target"));
        assertEquals("W1", sent.getString("work_id"));

        backend.reply("{\"status\":\"NO\"}");
        assertEquals("ERR", payGateway());
        backend.reply("x");
        assertEquals("ERR", payGateway());
    }

    // PhoneInfoTask
    @Test
    public void okGivesThePhoneInfo() throws Exception {
        GlobalState.driverMid = "M1";
        backend.reply("{\"status\":\"OK\",\"sms_one\":\"a\",\"sms_phone\":\"b\",\"main_phone_last4\":\"1234\",\"onedrv_phone_last4\":\"5678\"}");
        AtomicReference<Object> out = new AtomicReference<>();
        new PhoneInfoTask(out::set).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        PhoneInfoTask.PhoneInfo info = (PhoneInfoTask.PhoneInfo) out.get();
        assertEquals("a", info.smsOne);
        assertEquals("電話1末四碼:1234\n電話2末四碼:5678", info.summary);
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
    }

    // PhoneServiceTask
    @Test
    public void postsTheGroupAndCachesTheLists() {
        GlobalState.fleetId = "F1";
        backend.reply("{\"title\":\"客服\",\"content\":\"c\",\"phone\":[\"0800\"],\"agent\":[]}");
        runToDone(cb -> new PhoneServiceTask(context(), cb));
        assertEquals("Group=F1", backend.body());
        assertEquals("客服", pref(PrefsHelper.phoneDataPrefs, "title"));
        assertEquals("[\"0800\"]", pref(PrefsHelper.phoneDataPrefs, "phoneList"));
        assertEquals("[]", pref(PrefsHelper.phoneDataPrefs, "agentList"));

        backend.reply("{\"title\":\"new\"}");
        runToDone(cb -> new PhoneServiceTask(context(), cb));
        assertEquals("客服", pref(PrefsHelper.phoneDataPrefs, "title"));
    }

    // PhotoUploadTask
    private String upload(java.io.File photo) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        new PhotoUploadTask(photo, out::set, "W1", "2").execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return (String) out.get();
    }

    @Test
    public void uploadsTheFileAndGivesTheReply() throws Exception {
        java.io.File photo = dir.newFile("p.png");
        java.nio.file.Files.write(photo.toPath(), "PIXELS".getBytes());
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("{\"status\":\"OK\"}", upload(photo));
        assertEquals("/uploadapi/api/photo/uploadpic", backend.path());
        JSONObject sent = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("W1", sent.getString("wid"));
        assertEquals("receipt", sent.getString("type"));
        assertTrue(backend.body().contains("name=\"img_upload\"") && backend.body().contains("PIXELS"));

        backend.status(500);
        assertEquals("", upload(photo));
    }

    // ServiceListLoadTask
    @Test
    public void fetchesKeepsAndFallsBackToTheStoredLists() throws Exception {
        GlobalState.showAllSvc = "";
        backend.reply("{\"status\":\"ok\",\"data\":{\"table_output\":[{\"rt_json\":{\"lastUpdate\":\"T1\","
                + "\"svcMaster\":{\"listSvcId\":[{\"svcId\":\"S1\"}]},"
                + "\"svcPost\":{\"listSvcId\":[{\"svcId\":\"P1\",\"flag\":0,\"workrest\":[],\"listKey\":[]},"
                + "{\"svcId\":\"P2\",\"flag\":1,\"workrest\":[],\"listKey\":[]}]}}}]}}");
        runToDone(cb -> new ServiceListLoadTask(context(), cb));
        assertEquals("onedrv_spGetSvcJson", new JSONObject(backend.body()).getString("sp_name"));
        assertEquals(2, GlobalState.postSvcIds.size());
        assertEquals(1, GlobalState.routeList.size());
        assertEquals(1, GlobalState.pointList.size());

        GlobalState.routeList.clear();
        GlobalState.pointList.clear();
        backend.reply("{\"status\":\"fail\"}");
        runToDone(cb -> new ServiceListLoadTask(context(), cb));
        assertEquals("T1", new JSONObject(backend.body()).getString("lastUpdate"));
        assertEquals(1, GlobalState.routeList.size());
        assertEquals(1, GlobalState.pointList.size());
        GlobalState.pointList.clear();
        GlobalState.routeList.clear();
    }

    // VersionCheckTask
    @Test
    public void keepsANewSuggestionAndSendsItsVersionNextTime() {
        GlobalState.isDisconnecting = false;
        backend.reply("{\"status\":\"OK\",\"ver_status\":\"new\",\"version\":\"7\",\"rate_inc\":\"+5%\",\"rate_inc_title\":\"調價\"}");
        runToDone(cb -> new VersionCheckTask(context(), cb));
        assertEquals("7", pref(PrefsHelper.rateSuggestPrefs, "version"));
        assertEquals("調價", pref(PrefsHelper.rateSuggestPrefs, "title"));
        assertEquals("+5%", pref(PrefsHelper.rateSuggestPrefs, "text"));
        assertTrue(GlobalState.isDisconnecting);

        backend.reply("{\"status\":\"ERR\"}");
        runToDone(cb -> new VersionCheckTask(context(), cb));
        assertTrue(backend.query().contains("version=7"));
        assertEquals("+5%", pref(PrefsHelper.rateSuggestPrefs, "text"));
    }

    // ZoneListLoadTask
    @Test
    public void keepsANewListAndRebuildsTheStations() throws Exception {
        GlobalState.fleetId = "F1";
        GlobalState.mapStyle = "F1";
        backend.reply(ZONES);
        runToDone(cb -> new ZoneListLoadTask(context(), cb));
        assertTrue(!new JSONObject(backend.body()).has("ztype"));
        assertEquals("v3", pref("ZONE_LIST", "version"));
        assertEquals("東區", ((RouteStop) GlobalState.stationList.get(0)).address);
    }

    // transit.TransitLoadTask, app.spot.SpotZoneLoadTask, location.LocationSyncTask
    @Test
    public void keepsTheTransitZoneOutlinesOfAnOkReply() throws Exception {
        GlobalState.driverMid = "M1";
        backend.reply("{\"status\":\"OK\",\"hsr_zone\":{\"AH1\":[{\"points\":[],\"colorCode\":4}]}}");
        runToDone(cb -> new transit.TransitLoadTask(context(), cb));
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
        assertTrue(backend.path().endsWith("/midHsrZoneGet"));
        assertEquals("{\"AH1\":[{\"points\":[],\"colorCode\":4}]}", pref(PrefsHelper.hsrDataPrefs, "hsr_zone"));

        backend.reply("{\"status\":\"ERR\"}");
        runToDone(cb -> new transit.TransitLoadTask(context(), cb));
        assertEquals("{\"AH1\":[{\"points\":[],\"colorCode\":4}]}", pref(PrefsHelper.hsrDataPrefs, "hsr_zone"));
    }

    @Test
    public void keepsTheSpotSitesAndTheirOutlinesOfAnOkReply() throws Exception {
        backend.reply("{\"status\":\"OK\",\"site_list\":[{\"site\":\"P1\"}],\"spot_zone\":{\"A\":{\"AP1\":{\"colorCode\":1}}}}");
        runToDone(cb -> new app.spot.SpotZoneLoadTask(context(), cb));
        assertTrue(backend.path().endsWith("/midSpotZoneGet"));
        assertEquals("[{\"site\":\"P1\"}]", pref(PrefsHelper.spotDataPrefs, "sites"));
        assertEquals("{\"A\":{\"AP1\":{\"colorCode\":1}}}", pref(PrefsHelper.spotDataPrefs, "spot_zone"));
    }

    @Test
    public void theCarsLastPositionBecomesTheCurrentLocation() throws Exception {
        backend.reply("{\"status\":\"OK\",\"x\":\"121520000\",\"y\":\"25045000\"}");
        try {
            runThrough(new location.LocationSyncTask(context()));
            assertEquals(25.045, GlobalState.getCurrentLatitude(), 1e-9);
            assertEquals(121.52, GlobalState.getCurrentLongitude(), 1e-9);
            assertTrue(backend.path().endsWith("/midLocationGet"));
        } finally {
            GlobalState.rawLatitude = 0;
            GlobalState.rawLongitude = 0;
        }
    }
}
