/*
 * Builds a developer-tools screen whose rows either toggle test settings or inject canned
 * server-style messages into the app. onCreateView inflates the panel once and calls rebuildMenu,
 * which empties the header row and re-adds every row, so each Y/N or number label reflects current
 * preferences and GlobalState. Injection rows parse fixed JSON payloads and post them as
 * EventMessage objects on the default EventBus, often staggered with View.postDelayed. Toggle rows
 * either write a test preference and rebuild at once, or start the loader and run a server task.
 * After a successful task, device login is re-run through resultListener, which stops the loader
 * and rebuilds the menu.
 */
package app.net.redirect;

import app.binding.PanelHeaderBinding;

import app.event.EventMessage;

import app.net2.LoginConfig;
import app.net2.JsonMessages;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.payment.QrPaymentTask;

import app.state.GlobalState;

import app.polling.PollingHelper;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DevToolsFragment extends Fragment {
    /**
     * Host activity, cast from the Context in onAttach. Every row view, toast and preference call
     * uses it, so rows can only be built after the fragment is attached.
     */
    MainActivity mainActivity;

    /**
     * Inflated once in onCreateView and kept for later view creations. Rows are appended to its
     * headerRow, so addMenuItem fails if it is called before inflation.
     */
    PanelHeaderBinding binding;
    int pendingIndex = 0;
    /**
     * Progress indicator created in onAttach. Each task-based toggle starts it right after
     * launching its task, and the failure callbacks, onUpdated and every resultListener outcome
     * stop it.
     */
    PollingHelper loader;

    /**
     * Static, so the counter survives menu rebuilds and new fragment instances. Both pressure-test
     * rows splice it into their payloads, so every injected order gets a distinct wid and address
     * number across taps: the first tap of either row yields 0 to 4, and the next tap yields 5 to
     * 9.
     */
    static int testSeq;

    /**
     * Package-level bridge that lets the task callbacks in this package reach the private
     * resultListener.
     */
    static LoginConfig.LoginCallback getResultListener(DevToolsFragment fragment) {
        return fragment.resultListener;
    }

    /**
     * Bridge that lets ApiDoneCallback and ListDoneCallback run the private registerDevice after
     * their task succeeds.
     */
    static void registerDeviceFor(DevToolsFragment fragment, LoginConfig.LoginCallback resultListener) {
        fragment.registerDevice(resultListener);
    }

    /**
     * Adds a row that replays a fixed sequence of dispatch commands through the event bus. The
     * sequence opens and closes with a Z message, and in between it carries the M1, P1, B1, BP,
     * Bx, Bx2, BBid, BAward, four _SHORT and Z1 payloads.
     */
    private void addApiTestItems() {
        addMenuItem("所有徵詢測試", "", view -> {
            // Location is read once per tap, so every payload in the sequence carries the position
            // from the moment of the tap, even the ones posted minutes later.
            double lat = GlobalState.getCurrentLatitude();
            double lng = GlobalState.getCurrentLongitude();
            // All fifteen payloads are parsed before anything is scheduled. A parse error in any
            // one of them jumps to the catch below, and none of the sequence is posted.
            try {
                String MID = "B002002238";
                // B1 is the only entry with integer coordinates, built as Math.round(value *
                // 1000000): a longitude of 121.455842 becomes 121455842. The other entries embed
                // lat and lng as decimal strings. The "+7+" splices in P1 and Z1 simply
                // concatenate to the string 7.
                ArrayList<JSONObject> jobs = new ArrayList<>();

                // Z
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"Z\",\"workid\":\"TEST_Z\",\"sub_cmd\":\"0\",\"msg\":\"開始測試\",\"baby\":\"\",\"urgent_flag\":\"\",\"type\":\"dph\"}}"));
                // M1
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"book\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"M1\",\"wid\":\"TEST_M1\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"搶答\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"\",\"timeout\":\"7\",\"seqno\":7,\"msg\":\"[預約]\\n2024-06-13 06:15\\n上車地:範例市測試區樣本路\\n五人座乘客：2行李：3\\n\\n金額:700\",\"svcName\":\"乘客預約\",\"short_address\":\"範例市測試區樣本路1號\",\"round\":1}}"));
                // P1
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"book\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"P1\",\"wid\":\"TEST_P1\",\"giveupKey\":\"\",\"key1\":\"知道了\",\"key2\":\"前往查看\",\"key2Action\":{\"page\":\"book\",\"para\":{\"svcId\":\"bookCar\",\"stGroup\":\"gpCfm\"}},\"timeout\":\""+7+"\",\"msg\":\"預約接單成功，派單內容點下方預約派遣頁籤。\"}}"));
                // B1
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"B1\",\"bid_workid\":\"TEST_B1\",\"bid_msg_B1\":\"[B1]台東長濱\",\"key1\":\"3分鐘\",\"key2\":\"6分鐘\",\"key3\":\"9分鐘\",\"key4\":\"15分鐘\",\"bid_gpsx\":\""+Math.round(lng*1000000)+"\",\"bid_gpsy\":\""+Math.round(lat*1000000)+"\",\"msg2\":\"B1\",\"seqno\":\"3\",\"buz_param\":\"456\",\"buz_time\":\"200\",\"timeout\":\"7\",\"datetime\":\"\"}}"));
                // BP
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"BP\",\"data\":{\"wid\":\"TEST_BP\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BP]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BP]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"7\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"halt\":\"3\"},\"mid\":\"B002002238\"}}"));
                // Bx
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"TEST_Bx\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_Bx]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"7\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"halt\":\"6\"},\"mid\":\"B002002238\"}}"));
                // Bx2
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx2\",\"data\":{\"wid\":\"TEST_Bx2\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_Bx2]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx2]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"7\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"halt\":\"9\"},\"mid\":\"B002002238\"}}"));
                // BBid
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BBid\",\"data\":{\"wid\":\"TEST_BBID\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BBID]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BBID]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"7\",\"buz_param\":\"\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"bid\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"\",\"halt\":\"7\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));
                // BAward
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BAward\",\"data\":{\"wid\":\"TEST_BAWARD\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BAWARD]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BAWARD]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"7\",\"buz_param\":\"\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"award\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"\",\"halt\":\"8\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));

                // The four _SHORT variants differ from the entries above: key1 to key3 and their
                // texts are empty, only key4 and key4_txt are set, and the short field is
                // non-empty.
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"TEST_Bx_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_Bx_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"7\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\"},\"mid\":\"B002002238\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx2\",\"data\":{\"wid\":\"TEST_Bx2_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024--11-12 11:50\",\"msg\":\"[TEST_Bx2_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx2_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"7\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\"},\"mid\":\"B002002238\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BBid\",\"data\":{\"wid\":\"TEST_BBID_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_BBID_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BBID_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"7\",\"buz_param\":\"\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"bid\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"2024-10-17 14:30:00\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BAward\",\"data\":{\"wid\":\"TEST_BAWARD_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_BAWARD_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BAWARD_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"7\",\"buz_param\":\"\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"award\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"2024-10-17 14:30:00\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));


                // Z1
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"Z\",\"sub_cmd\":\"1\",\"key1\":\"3分\",\"key2\":\"5分\",\"key3\":\"確認\",\"key4\":\"測試\",\"workid\":\"TEST_Z1\",\"baby\":\"\",\"type\":\"\",\"msg\":\"[TEST_Z1]\\nZ1測試\",\"timeout\":\""+7+"\"}}"));
                // Z
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"Z\",\"workid\":\"TEST_Z\",\"sub_cmd\":\"0\",\"msg\":\"測試結束\",\"baby\":\"\",\"urgent_flag\":\"\",\"type\":\"dph\"}}"));


                // Job i fires i*10 s + 1 s after the tap. With 15 jobs, that gives 1 s, 11 s, 21 s
                // and so on up to 141 s, so consecutive messages arrive ten seconds apart in list
                // order.
                for(int i=0;i<jobs.size();i++) {
                    // finalI copies the loop index because a lambda may only capture effectively
                    // final locals. Capturing it here also pins each runnable to its own list
                    // entry.
                    int finalI = i;
                    view.postDelayed(()->EventBus.getDefault().post(new EventMessage(jobs.get(finalI))), i*10*1000 + 1000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds one clickable row and appends it to binding.headerRow. The row holds a bold label, an
     * optional value text and a chevron, and the listener is set on the whole row. control must be
     * non-null, because its length is read. An empty control omits the value text, so the label
     * alone takes the free width.
     */
    private void addMenuItem(String name, String control, View.OnClickListener listener) {
        LinearLayout view = new LinearLayout(mainActivity);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setOnClickListener(listener);
        view.setGravity(Gravity.CENTER);
        view.setPadding(20,20,20,20);
        // label
        TextView txtName = new TextView(mainActivity);
        // Zero width with weight 1 means the label and the value text split the space left by the
        // chevron equally when both are present.
        txtName.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        txtName.setText(name);
        txtName.setTextColor(ResourceUtils.getColor(mainActivity, R.color.colorPrimary));
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        txtName.setTypeface(null, Typeface.BOLD);
        view.addView(txtName);
        // info
        if (control.length() != 0) {
            TextView txtInfo = new TextView(mainActivity);
            txtInfo.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            txtInfo.setText(control);
            txtInfo.setTextColor(ResourceUtils.getColor(mainActivity, R.color.colorPrimary));
            txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            view.addView(txtInfo);
        }
        // arrow
        ImageView arrow = new ImageView(mainActivity);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        arrow.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        view.addView(arrow);

        // add it
        binding.headerRow.addView(view);
    }

    private void addMeterSwitchItem() {
        // Shows Y only when meterMode is exactly "10". toggleMeterMode requests the opposite
        // value.
        String control = GlobalState.meterMode.equals("10")? "Y":"N";
        // The Y/N shown here is captured when the row is built. After a tap it changes only once
        // the server task and the re-login finish and resultListener rebuilds the menu.
        addMenuItem("計算器開關", control, view -> toggleMeterMode(view));
    }

    /**
     * Row that removes the version entry from the TOP_AD preferences. The toast asks for an app
     * restart because nothing on this screen reloads anything itself.
     */
    private void addClearAdItem() {
        addMenuItem("清除上蓋圖版本", "", view -> clearAdVersion(view));
    }

    /**
     * Row that alternates a B1 offer and a Bd message five times. Offers fire at 5, 15, 25, 35 and
     * 45 s, and each Bd follows 5 s later, at 10 through 50 s. The Bd workid matches the B1
     * bid_workid. Both payloads are bare data objects that JsonMessages.wrapData wraps under the
     * dph service id at each post.
     */
    private void addDelayedB1Item() {
        addMenuItem("延遲測試B1", "", view -> {

        try {
            // Both objects are parsed before any post is scheduled, so a parse failure schedules
            // nothing at all.
            JSONObject b1 = new JSONObject("{\"cmd\":\"B1\",\"bid_msg_B1\":\"[05-30條件搶3銀牌婦派]範例市測試區示範路2號\",\"msg2\":\"B1\",\"timeout\":\"20\",\"bid_workid\":\"bid_workid_test\",\"key1\":\"3分鐘\",\"key2\":\"6分鐘\",\"key3\":\"9分鐘\",\"key4\":\"15分鐘\",\"bid_gpsx\":\"121455842\",\"bid_gpsy\":\"23317641\",\"buz_param\":\"456\",\"buz_time\":\"200\",\"datetime\":\"\",\"seqno\":\"3\"}");
            JSONObject bd = new JSONObject("{\"cmd\":\"Bd\",\"workid\":\"bid_workid_test\",\"msg\":\"客戶取消，不必前往\",\"msg2\":\"(10:00)\",\"CancelReasonId\":\"\"}");
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", b1))),5000);
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", bd))),10000);

            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", b1))),15000);
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", bd))),20000);

            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", b1))),25000);
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", bd))),30000);

            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", b1))),35000);
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", bd))),40000);

            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", b1))),45000);
            view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(JsonMessages.wrapData("dph", bd))),50000);
        } catch (JSONException e) {

        }
        });
    }
    /**
     * Row that replays a shorter variant of the sequence above. There are no M1, P1, B1 or Z1
     * entries, and every bid-style payload carries dflag2 P7 and a countdown of 6 instead of 7.
     */
    private void addDiscountApiTestItem() {
        addMenuItem("打折徵詢測試", "", view -> {
            double lat = GlobalState.getCurrentLatitude();
            double lng = GlobalState.getCurrentLongitude();
            try {
                String MID = "B002002238";
                // Eleven payloads are collected: an opening Z, BP, Bx, Bx2, BBid, BAward, four
                // _SHORT entries and a closing Z. All are parsed before scheduling, so one bad
                // payload cancels the whole run.
                ArrayList<JSONObject> jobs = new ArrayList<>();

                // Z
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"Z\",\"workid\":\"TEST_Z\",\"sub_cmd\":\"0\",\"msg\":\"開始測試\",\"baby\":\"\",\"urgent_flag\":\"\",\"type\":\"dph\"}}"));
                // BP
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"BP\",\"data\":{\"wid\":\"TEST_BP\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BP]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BP]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"6\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"dflag2\":\"P7\"},\"mid\":\"B002002238\"}}"));
                // Bx
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"TEST_Bx\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_Bx]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"6\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"dflag2\":\"P7\"},\"mid\":\"B002002238\"}}"));
                // Bx2
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx2\",\"data\":{\"wid\":\"TEST_Bx2\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_Bx2]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx2]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"6\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"dflag2\":\"P7\"},\"mid\":\"B002002238\"}}"));
                // BBid
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BBid\",\"data\":{\"wid\":\"TEST_BBID\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BBID]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BBID]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"6\",\"buz_param\":\"\",\"dflag2\":\"P7\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"bid\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));
                // BAward
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BAward\",\"data\":{\"wid\":\"TEST_BAWARD\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"3\",\"key2\":\"5\",\"key3\":\"7\",\"key4\":\"9\",\"key1_txt\":\"3分鐘\",\"key2_txt\":\"5分鐘\",\"key3_txt\":\"7分鐘\",\"key4_txt\":\"9分鐘\",\"short\":\"\",\"msg\":\"[TEST_BAWARD]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BAWARD]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"6\",\"buz_param\":\"\",\"dflag2\":\"P7\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"award\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"TEST_Bx_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_Bx_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"6\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"dflag2\":\"P7\"},\"mid\":\"B002002238\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx2\",\"data\":{\"wid\":\"TEST_Bx2_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024--11-12 11:50\",\"msg\":\"[TEST_Bx2_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_Bx2_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":\"6\",\"jam\":1.3,\"need_dt\":\"\",\"fare\":0,\"zonecase\":\"\",\"buz_param\":\"\",\"dflag2\":\"P7\"},\"mid\":\"B002002238\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BBid\",\"data\":{\"wid\":\"TEST_BBID_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_BBID_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BBID_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"6\",\"buz_param\":\"\",\"dflag2\":\"P7\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"bid\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"2024-10-17 14:30:00\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BAward\",\"data\":{\"wid\":\"TEST_BAWARD_SHORT\",\"gpsy\":\""+lat+"\",\"gpsx\":\""+lng+"\",\"key1\":\"\",\"key2\":\"\",\"key3\":\"\",\"key4\":\"30\",\"key1_txt\":\"\",\"key2_txt\":\"\",\"key3_txt\":\"\",\"key4_txt\":\"準時到\",\"short\":\"預約時間:2024-11-12 11:50\",\"msg\":\"[TEST_BAWARD_SHORT]{台東長濱} \",\"to_msg\":\"台東長濱\",\"mdt_msg\":\"[TEST_BAWARD_SHORT]台東長濱\",\"tip_str\":\"TIP_TEST\",\"fare\":0,\"countdown\":\"6\",\"buz_param\":\"\",\"dflag2\":\"P7\",\"auto_bid_max\":480,\"zonecase\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":20},\"dbg\":{\"all\":{\"read_cnt\":0,\"distance\":\"4000\"},\"set_read_cnt\":1},\"exec_sec\":0.008256196975708008,\"ext_dat\":{\"stage\":\"award\",\"sn\":null,\"pr\":\"企單\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"\",\"need_dt\":\"2024-10-17 14:30:00\"},\"mid\":\"B002002238\",\"more\":\"1\",\"radius\":4000,\"status\":\"OK\"}}"));


                // Z
                jobs.add(new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\""+MID+"\"},\"data\":{\"cmd\":\"Z\",\"workid\":\"TEST_Z\",\"sub_cmd\":\"0\",\"msg\":\"測試結束\",\"baby\":\"\",\"urgent_flag\":\"\",\"type\":\"dph\"}}"));

                // Spacing here is 9 s rather than 10. Job i fires at i*9 s + 1 s, so the last one
                // (i = 10) fires 91 s after the tap.
                for(int i=0;i<jobs.size();i++) {
                    int finalI = i;
                    view.postDelayed(()->EventBus.getDefault().post(new EventMessage(jobs.get(finalI))), i*9*1000 + 1000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Shows the stored GetListDispatchApiOnCarLocation number, 0 when the preference has never
     * been written. Each tap advances it in cycleDispatchLocation.
     */
    private void addDispatchLocationItem() {
        int which = PrefsHelper.readInt(mainActivity,
                PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", 0);
        addMenuItem("新派遣位置", String.valueOf(which), view -> cycleDispatchLocation(view));
    }

    private void addMarqueeTestItem() {
        // Posts six main_marquee messages, sids spot-P000 to spot-P005, 100 ms apart, so all of
        // them arrive within half a second of each other.
        addMenuItem("跑馬燈測試", "", view -> {
            try {
                JSONObject obj0 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P000\",\"msg\":\"測試跑馬燈000\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:00:00\",\"area\":\"spot\",\"area_id\":\"P000\"}}");
                JSONObject obj1 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P001\",\"msg\":\"測試跑馬燈001\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:01:00\",\"area\":\"spot\",\"area_id\":\"P001\"}}");
                JSONObject obj2 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P002\",\"msg\":\"測試跑馬燈002\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:02:00\",\"area\":\"spot\",\"area_id\":\"P002\"}}");
                JSONObject obj3 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P003\",\"msg\":\"測試跑馬燈003\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:03:00\",\"area\":\"spot\",\"area_id\":\"P003\"}}");
                JSONObject obj4 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P004\",\"msg\":\"測試跑馬燈004\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:04:00\",\"area\":\"spot\",\"area_id\":\"P004\"}}");
                JSONObject obj5 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"main_marquee\",\"sid\":\"spot-P005\",\"msg\":\"測試跑馬燈005\",\"duration_mins\":\"2\",\"sdt\":\"2025-01-06 13:05:00\",\"area\":\"spot\",\"area_id\":\"P005\"}}");
                // Delays are fixed literals rather than computed: 2000, 2100, 2200, 2300, 2400 and
                // 2500 ms after the tap.
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj0)), 2000);
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj1)), 2100);
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj2)), 2200);
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj3)), 2300);
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj4)), 2400);
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(obj5)), 2500);

            } catch (JSONException e) {

            }
        });
    }

    private void addNoCarItem() {
        // Y/N mirrors GlobalState.isNewOrderFlag() at build time. The value actually sent on a tap
        // is chosen in toggleNoCar.
        String control = GlobalState.isNewOrderFlag()? "Y":"N";
        addMenuItem("無車錶", control, view -> toggleNoCar(view));
    }

    private void addChatRoomItem() {
        // Reads the MqttCanTest test preference, false when it has never been written. The row
        // label is the only place this screen shows it.
        boolean enable = PrefsHelper.readBoolean(
                mainActivity, PrefsHelper.testPrefs, "MqttCanTest", false);
        String control = enable? "Y" : "N";
        addMenuItem("聊天室罐頭", control, view -> toggleMqttCan(view));
    }

    private void addTiaItem() {
        // Row that posts a single Z message under the TIA service id, rather than dph, five
        // seconds after the tap.
        addMenuItem("TIA_雙向", "", view -> {
            try {
                JSONObject tia = new JSONObject("{\"info\":{\"svcid\":\"TIA\",\"path\":\"ggs\",\"mid\":\"B320Z00FQY\"},\"data\":{\"sub_cmd\":\"1\",\"key3\":\"\",\"key2\":\"\",\"key1\":\"知道了\",\"cmd\":\"Z\",\"workid\":\"\",\"key4\":\"\",\"msg\":\"00:11:49 專屬您訊息**請按索資訊查看車輛停放位置\",\"timeout\":\"1200\",\"baby\":\"1\",\"type\":\"\"}}");
                view.postDelayed(() -> EventBus.getDefault().post(new EventMessage(tia)), 5000);
            } catch (JSONException e) { }
        }
        );
    }

    private void addQrTestItem() {
        // Reflects the QrTest preference at build time. Tapping flips it and refreshes the QR list
        // through QrPaymentTask.
        boolean enable = PrefsHelper.readBoolean(
                mainActivity, PrefsHelper.testPrefs, "QrTest", false);
        String control = enable? "Y" : "N";
        addMenuItem("測試QR", control, view -> toggleQrTest(view));
    }

    /**
     * Row that posts five BBid messages synchronously within one tap, with no delay between them.
     */
    private void addPressureBBidItem() {
        addMenuItem("壓力測試BBid", "", view -> {
            for(int i=0;i<5;i++) {
                // Each iteration has its own try, so a parse failure skips only that message and
                // the loop continues with the next number.
                try {
                    // testSeq is spliced into wid, msg and mdt_msg, so each message gets a
                    // distinct id and address text. For example, testSeq 3 gives wid wid_bid3 and
                    // address number 3.
                    JSONObject bbid = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"cmd\":\"BBid\",\"mid\":\"B002002238\",\"data\":{\"wid\":\"wid_bid"+testSeq+"\",\"msg\":\"[搶0-22]{台東縣長濱鄉長濱" + testSeq + "號} 測試勿接 * \",\"gpsx\":121.45595,\"gpsy\":23.317703,\"to_msg\":\"先生範例公司 測試勿接\",\"mdt_msg\":\"[搶0-22]台東縣長濱鄉長濱" + testSeq + "號\",\"fare\":0,\"countdown\":120,\"buz_param\":\"\",\"auto_bid_max\":480,\"zonecase\":\"\",\"tip_str\":\"\",\"short\":\"\",\"need_dt\":\"\",\"jam\":1,\"class_no\":42,\"key1\":\"5\",\"key1_txt\":\"5分鐘\",\"key2\":\"10\",\"key2_txt\":\"10分鐘\",\"key3\":\"15\",\"key3_txt\":\"15分鐘\",\"key4\":\"20\",\"key4_txt\":\"20分鐘\"},\"ext_dat\":{\"stage\":\"award\",\"sn\":null,\"pr\":\"\",\"bx_flag\":true,\"finish\":null,\"key_up\":\"1\",\"need_dt\":\"\"},\"status\":\"OK\",\"more\":\"\",\"exec_sec\":0.012806415557861328}}");
                    // Posted directly from the click handler, so all five are handed to the bus
                    // before the handler returns.
                    EventBus.getDefault().post(new EventMessage(bbid));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // Incremented even when parsing failed, so a failed iteration still consumes its
                // number.
                testSeq++;
            }
        });
    }

    /**
     * Same pattern as the BBid row, but for Bx orders with wid wid_bx_ followed by testSeq. Both
     * rows share the counter, so tapping one after the other continues the numbering instead of
     * restarting it.
     */
    private void addPressureBxItem() {
        addMenuItem("壓力測試Bx", "", view -> {
            for(int i=0;i<5;i++) {
                try {
                    JSONObject bx = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"wid_bx_" + testSeq + "\",\"key3\":\"7\",\"key2\":\"5\",\"key1\":\"3\",\"to_msg\":\"先生範例公司 測試勿接\",\"key4\":\"9\",\"class_no\":42,\"auto_bid_max\":480,\"countdown\":120,\"gpsx\":121.455842,\"jam\":1,\"key2_txt\":\"5分鐘\",\"need_dt\":\"\",\"fare\":0,\"tip_str\":\"\",\"zonecase\":\"\",\"buz_param\":\"\",\"gpsy\":23.317641,\"key4_txt\":\"9分鐘\",\"msg\":\"[正車]{台東縣長濱鄉長濱" + testSeq + "號} 測試勿接 * \",\"key1_txt\":\"3分鐘\",\"key3_txt\":\"7分鐘\",\"short\":\"\",\"mdt_msg\":\"台東縣長濱鄉長濱" + testSeq + "號\"},\"mid\":\"B002002238\"}}\n");
                    EventBus.getDefault().post(new EventMessage(bx));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                testSeq++;
            }
        });
    }
    private void addUDispatchItem() {
        GlobalState.deviceCode.equals("178");
        // The value text is the literal N. A tap goes to switchToUDispatch, whose task result is
        // handled by SwitchDoneCallback.
        addMenuItem("U司機", "N", view -> switchToUDispatch(true, view));
    }

    /**
     * The order of these calls is the top-to-bottom order of the rows. rebuildMenu calls this
     * after clearing the row container, so the full list is recreated each time.
     */
    private void addAllItems() {
        addMeterSwitchItem();
        addNoCarItem();
        addUDispatchItem();
        addQrTestItem();
        addChatRoomItem();
        addClearAdItem();
        addDispatchLocationItem();
        addPressureBxItem();
        addPressureBBidItem();
        addDelayedB1Item();
        addShiftAbnormalItem();
        addApiTestItems();
        addDiscountApiTestItem();
        addMarqueeTestItem();
        addTiaItem();
    }

    /**
     * Row that interleaves two Bx offers with one BP, then ends each Bx with an LWID_END that
     * carries the same wid. Timeline: Bx_021 at 0.9 s, BP at 2.04 s, Bx_022 at 3 s, the end for
     * Bx_021 at 7.5 s and the end for Bx_022 at 9.5 s.
     */
    private void addShiftAbnormalItem() {
        addMenuItem("班出情境測試", "", view -> {
            try {
                JSONObject bp = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"海派\",\"key_up\":null,\"need_dt\":\"\",\"stage\":\"post\"},\"cmd\":\"BP\",\"data\":{\"wid\":\"BP_020\",\"key3\":\"7\",\"key2\":\"5\",\"key1\":\"3\",\"to_msg\":\"[BP]客戶新北市汐止區大同路二段\",\"key4\":\"9\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":12,\"gpsx\":121.455842,\"jam\":1.3,\"key2_txt\":\"5分鐘\",\"need_dt\":\"\",\"fare\":0,\"tip_str\":\"\",\"zonecase\":\"\",\"buz_param\":\"\",\"gpsy\":23.317641,\"key4_txt\":\"9分鐘\",\"msg\":\"[班BP]{台北市成都路81號} 星聚點ktv \",\"key1_txt\":\"3分鐘\",\"key3_txt\":\"7分鐘\",\"short\":\"\",\"mdt_msg\":\"[班BP]台北市成都路??號\"},\"mid\":\"B002002238\"}}");
                JSONObject bx021 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":\"1\",\"need_dt\":\"\",\"sn\":null,\"stage\":\"bid\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"Bx_021\",\"key3\":\"9\",\"key2\":\"6\",\"key1\":\"3\",\"to_msg\":\"[021]客戶新北市蘆洲區長安街\",\"key4\":\"15\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":12,\"gpsx\":121.455842,\"jam\":1.3,\"key2_txt\":\"6分鐘\",\"need_dt\":\"\",\"fare\":0,\"tip_str\":\"\",\"zonecase\":\"\",\"buz_param\":\"\",\"gpsy\":23.317641,\"key4_txt\":\"15分鐘\",\"msg\":\"[副車Bx021]{範例市樣本街3號} \",\"key1_txt\":\"3分鐘\",\"key3_txt\":\"9分鐘\",\"short\":\"\",\"mdt_msg\":\"[副車Bx021]範例市樣本街??號\"},\"mid\":\"B002002238\"}}");
                JSONObject bx022 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"ext_dat\":{\"pr\":\"超派\",\"key_up\":\"1\",\"need_dt\":\"\",\"sn\":null,\"stage\":\"bid\"},\"cmd\":\"Bx\",\"data\":{\"wid\":\"Bx_022\",\"key3\":\"9\",\"key2\":\"6\",\"key1\":\"3\",\"to_msg\":\"[022]客戶新北市蘆洲區長安街\",\"key4\":\"15\",\"class_no\":20,\"auto_bid_max\":480,\"countdown\":12,\"gpsx\":121.455842,\"jam\":1.3,\"key2_txt\":\"6分鐘\",\"need_dt\":\"\",\"fare\":0,\"tip_str\":\"\",\"zonecase\":\"\",\"buz_param\":\"\",\"gpsy\":23.317641,\"key4_txt\":\"15分鐘\",\"msg\":\"[副車Bx022]{範例市樣本街3號} \",\"key1_txt\":\"3分鐘\",\"key3_txt\":\"9分鐘\",\"short\":\"\",\"mdt_msg\":\"[副車Bx022]範例市樣本街??號\"},\"mid\":\"B002002238\"}}");
                // 取消
                JSONObject end021 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"msg\":\"搶單乘客取消，不要前往\",\"cmd\":\"LWID_END\",\"wid\":\"Bx_021\"}}\n");
                JSONObject end022 = new JSONObject("{\"info\":{\"svcid\":\"dph\",\"path\":\"ggs\",\"mid\":\"B002002238\"},\"data\":{\"msg\":\"搶單乘客取消，不要前往\",\"cmd\":\"LWID_END\",\"wid\":\"Bx_022\"}}\n");
                // Delivery order follows these delays, not the order of the postDelayed calls.
                view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(bx021)), 900);
                view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(bp)), 2040);
                view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(bx022)), 3000);
                view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(end021)), 7500);
                view.postDelayed(()-> EventBus.getDefault().post(new EventMessage(end022)), 9500);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes every row and re-adds them, re-reading preferences and GlobalState so the labels are
     * current. It runs on each view creation, after local toggles and after every login outcome.
     */
    private void rebuildMenu() {
        binding.headerRow.removeAllViews();
        addAllItems();
    }

    /**
     * Sends the opposite meter mode through SetTeamOption3125Task and starts the loader. On
     * success, ApiDoneCallback re-runs login, and resultListener stops the loader and rebuilds. On
     * failure it only stops the loader, and the row keeps its old label.
     */
    private void toggleMeterMode(View view) {
        String to = GlobalState.meterMode.equals("10")? "01":"10";
        new SetTeamOption3125Task(mainActivity, to, new ApiDoneCallback(this)).execute();
        loader.start();
    }

    private void clearAdVersion(View view) {
        // Deletes only the version key of the TOP_AD preferences. The menu is not rebuilt because
        // this row shows no value.
        PrefsHelper.removePref(mainActivity, "TOP_AD", "version");
        Toast.makeText(mainActivity, "已清除Ad Version，請重開APP", Toast.LENGTH_SHORT).show();
    }

    /**
     * Advances the stored setting by one and wraps to 0 once it would reach 7, so the cycle is 0
     * through 6. For example, 5 becomes 6 and 6 becomes 0. The write happens before rebuildMenu so
     * the new row reads the updated number.
     */
    private void cycleDispatchLocation(View view) {
        int setting = PrefsHelper.readInt(mainActivity,
                PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", 0);
        setting = setting + 1;
        if (setting < 7)
            PrefsHelper.writeInt(mainActivity, PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", setting);
        else
            PrefsHelper.writeInt(mainActivity, PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", 0);
        rebuildMenu();
    }

    /**
     * Sends 10 when GlobalState.isNewOrderFlag() is true and 01 otherwise. Completion goes through
     * ListDoneCallback, which re-runs login on success so the Y/N row is rebuilt from the
     * refreshed flag.
     */
    private void toggleNoCar(View view) {
        String to = GlobalState.isNewOrderFlag()? "10":"01";
        new SetTeamOption3141Task(mainActivity, to, new ListDoneCallback(this)).execute();
        loader.start();
    }
    /**
     * Flips MqttCanTest locally, with no server call, so the menu is rebuilt straight away.
     */
    private void toggleMqttCan(View view) {
        boolean enable = !PrefsHelper.readBoolean(
                mainActivity, PrefsHelper.testPrefs, "MqttCanTest", false);
        PrefsHelper.writeBoolean(mainActivity,
                PrefsHelper.testPrefs, "MqttCanTest", enable);
        rebuildMenu();
    }

    /**
     * Completion handler for QrPaymentTask. It stops the loader, rebuilds the rows so the QrTest
     * label updates, and confirms with a toast.
     */
    private void onUpdated() {
        loader.stop();
        rebuildMenu();
        Toast.makeText(mainActivity, "已更新", Toast.LENGTH_SHORT).show();
    }
    /**
     * Flips QrTest first, then removes the version entry under generatorQrListPrefs before
     * QrPaymentTask starts, so any read of that entry during the task finds it absent. onUpdated
     * ends the loader and refreshes the menu.
     */
    private void toggleQrTest(View view) {
        boolean enable = !PrefsHelper.readBoolean(
                mainActivity, PrefsHelper.testPrefs, "QrTest", false);
        PrefsHelper.writeBoolean(mainActivity, PrefsHelper.testPrefs, "QrTest", enable);
        PrefsHelper.removePref(mainActivity, PrefsHelper.generatorQrListPrefs, "version");
        new QrPaymentTask(mainActivity, this::onUpdated).execute();
        loader.start();
    }
    private void switchToUDispatch(boolean enable, View view) {
        // Sends 10 and hands the same value to SwitchDoneCallback. Its success path posts a
        // power-cut event instead of re-running login, and its failure path stops the loader.
        new SetTeamFakeTask(mainActivity,
                "10",
                new SwitchDoneCallback(this, "10")).execute();
        loader.start();
    }

    private void openTools(View view) {
        // Back-button handler set up in onCreateView. It delegates navigation to the activity's
        // goBack.
        mainActivity.goBack();
    }
    /**
     * Logs in again with the UUID stored in dphVarsPrefs, reporting through resultListener. This
     * is the last step after a successful team-option task.
     */
    private void registerDevice(LoginConfig.LoginCallback resultListener) {
        String uuid = PrefsHelper.readString(mainActivity, PrefsHelper.dphVarsPrefs, "UUID", "");
        LoginConfig.login(mainActivity, uuid, resultListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here. The loader is created here as well, so it exists before any row can be tapped.
        mainActivity = (MainActivity) context;
        loader = new PollingHelper(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding outlives a single view creation, so the title and back button are set only
        // the first time. The rows are still rebuilt on every call below.
        if (binding == null) {
            binding = PanelHeaderBinding.inflate(inflater, container, false);
            // includedPanel
            binding.includedPanel.titleText.setText("開發者工具");
            binding.includedPanel.backButton.setOnClickListener(view -> openTools(view));
        }
        rebuildMenu();
        return binding.getRoot();
    }

    /**
     * Login result handler used by registerDevice. Every outcome stops the loader first, and a
     * toast is shown only when the fragment still has a Context.
     */
    private LoginConfig.LoginCallback resultListener = new LoginConfig.LoginCallback() {
        @Override
        public void onState(String state) {
            loader.stop();
            Context ctx = getContext();
            // openOk counts as success and shows no toast. Any other state is shown in the toast
            // text. The menu is rebuilt in both cases, even when the Context is null.
            if (!state.equals("openOk") && ctx != null)
                Toast.makeText(ctx, "取得API失敗: (" + state + ")", Toast.LENGTH_SHORT).show();
            rebuildAfterTask();
        }

        @Override
        public void onError() {
            loader.stop();
            // When the fragment is detached, this returns before both the toast and the rebuild,
            // so only the loader is stopped. The same early return applies in onFailure and
            // onNoLoginAlert.
            Context ctx = getContext(); if (ctx == null) return;
            Toast.makeText(ctx, "取得API逾時", Toast.LENGTH_SHORT).show();
            rebuildAfterTask();
        }

        @Override
        public void onFailure() {
            loader.stop();
            Context ctx = getContext(); if (ctx == null) return;
            Toast.makeText(ctx, "取得API失敗", Toast.LENGTH_SHORT).show();
            rebuildAfterTask();
        }

        @Override
        public void onSuccess() {
            // Success shows no toast. It only stops the loader and rebuilds, so the rows read the
            // state refreshed by the login.
            loader.stop();
            rebuildAfterTask();
        }

        @Override
        public void onNoLoginAlert(JSONObject obj) {
            // Same sequence as the other failure paths: stop the loader, show a toast only while
            // attached, then rebuild.
            loader.stop();
            Context ctx = getContext(); if (ctx == null) return;
            Toast.makeText(ctx, "需跳出 ERR ALERT", Toast.LENGTH_SHORT).show();
            rebuildAfterTask();
        }
    };

    /**
     * Single rebuild step shared by every login outcome.
     */
    private void rebuildAfterTask() {
        rebuildMenu();
    }
}
