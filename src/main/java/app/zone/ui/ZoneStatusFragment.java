/*
 * Shows one zone's live status and keeps it current by polling. The status screen shows the site
 * name, a next-command button, summary tags, a spot list and the zone polygon on a map, next to
 * wallet, chat, FAQ and eTag tabs. onCreate starts a background thread running pollLoop. Once
 * fetching is false and nextFetchTime has passed, pollLoop hands fetchIfDue to the UI thread.
 * fetchStatus then runs MvpnListTask with the last etag, and its callback feeds applyResponse,
 * which updates etag, extraJson, the header, the map and the list. Views and tabs are built in
 * onViewCreated, taskManager is taken in onStart, and onResume reloads the status and chat and
 * registers for EventBus chat messages until onPause.
 */
package app.zone.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import chat.MqttManager;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import app.chat.MessageItem;

import app.binding.ImageWebBinding;
import app.binding.MessageScrollBinding;
import app.binding.MessagesBinding;
import app.binding.ZoneStatusBinding;

import app.state.GlobalState;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import listener.PopupListener;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.chatting.item.SpotMessage;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import reserve.BaseJsonFragment;

import app.dialog.ConfirmDialog2;
import app.dialog.MessageDialogs;

import loading.DialogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.transit.StatusBanner;

import app.log.LogWriter;
import app.log.NotificationMessage;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HintSheet;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;
import app.net2.WebViewHelper;

import app.spot.EtagChangeTask;
import app.spot.EtagChangeTask2;
import app.spot.MvpnListTask;
import app.spot.SpotListAdapter;
import app.spot.ZoneStatus;

import chat.ChatUtils;
import chat.store.ChatStore;

import app.chat.ChatUser;

public class ZoneStatusFragment extends BaseJsonFragment implements OnMapReadyCallback, DphTaskManager.RefreshCallback, DphTaskManager.DataCallback, DphTaskManager.ActionCallback, PopupListener {

    /**
     * Root view of the HintSheet built in setupSpotList, placed in the content area for tab 1.
     */
    private View spotView;
    /**
     * Map layout from this fragment's own view, placed in the content area for tab 0.
     */
    private View homeView;
    /**
     * Header text inflated from merge_site_header; it shows the next command name and becomes the
     * command button when a command is present.
     */
    private TextView actionText;

    /**
     * Stays null until onMapReady stores it; drawZone does nothing while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Child map fragment found in onViewCreated; this fragment forwards its own onStart, onResume,
     * onPause and onStop to it.
     */
    private SupportMapFragment mapFragment;

    /**
     * Runs pollLoop from onCreate until onDestroy interrupts it.
     */
    private Thread refreshThread;
    /**
     * True while a status request is in flight, and read by the poll thread, hence volatile.
     * Starting at true keeps pollLoop from posting a fetch until a request completes or onPause
     * clears the flag.
     */
    private volatile boolean fetching = true;
    private String zoneId = "";
    private String serviceId = "";
    /**
     * Poll interval in seconds, from the "fetchPeriod" argument with 10 as the default. With 10, a
     * success at time t allows the next poll fetch after t+10000 ms.
     */
    private int fetchPeriod = 10;
    /**
     * From the "hasEtag" argument; decides whether the eTag tab is visible.
     */
    private boolean hasEtag = false;
    /**
     * Version string from the last applied response, sent with the next MvpnListTask. onResume
     * resets it to empty before its fetch.
     */
    private String etag = "";
    /**
     * Taken from the last response and sent back as "extra_json" with command uploads; when it is
     * null, an empty object is sent instead.
     */
    private JSONObject extraJson = new JSONObject();
    /**
     * Epoch milliseconds after which pollLoop may start a fetch. It is volatile because the poll
     * thread reads it.
     */
    private volatile long nextFetchTime = 0;
    /**
     * Half-period deadline checked only when the spot tab is tapped, so that tab can refresh
     * sooner than the poll cycle.
     */
    private long nextCheckTime = 0;
    private MainActivity activity;

    /**
     * Application-wide task manager taken in onStart; this fragment registers as its listener in
     * onResume and unregisters in onPause.
     */
    private DphTaskManager taskManager;
    /**
     * Bar with id_tabbar that also holds the inflated site header; it is hidden for tabs 3 to 5.
     */
    private LinearLayout tabContainer;
    private ChatStore chatStore;

    /**
     * The request in flight. It is cancelled before a new one starts and in onPause.
     */
    private MvpnListTask fetchTask;

    /**
     * Spot list data; it is replaced only by responses flagged as a new version.
     */
    private SpotListAdapter spotAdapter;

    /**
     * HintSheet that wraps spotAdapter and supplies spotView.
     */
    private HintSheet spotListAdapter;
    private MessageScrollBinding etagBinding;
    private LinearLayout mapContainer;
    private LinearLayout contentContainer;
    private TextView noticeText;
    private ZoneStatusBinding binding;
    private FlexboxLayout tagsLayout;
    private MessagesListAdapter messageAdapter;
    private ImageWebBinding walletBinding, faqBinding;
    private MessagesBinding chatBinding;
    /**
     * StatusBanner over the map bar; it is created in onViewCreated and shows log notifications
     * and mask-mode status.
     */
    private StatusBanner stateController;
    private TextView zoneNoticeText;

    /**
     * Index 0 to 5 of the visible tab; it is saved under "position" so the same tab returns after
     * re-creation.
     */
    private int selectedTab = 0;

    private TextView titleText;

    /**
     * Updates the header from a response. getState and getChangeEtag must be non-null because
     * equals is called on them.
     */
    private void renderState(ZoneStatus response) {

        showSiteInfo(response.getSiteName(), response.getNextCmdName(), response.getNextCmd(), response.getState());

        // The "use new eTag" button shows only when the state is "to_wait1" and the change flag is
        // "1"; in every other case it is INVISIBLE, which keeps its space in the layout.
        if (response.getState().equals("to_wait1") && response.getChangeEtag().equals("1")) {
            binding.header.actionButton.setVisibility(View.VISIBLE);
        } else {
            binding.header.actionButton.setVisibility(View.INVISIBLE);
        }

        // Tags are rebuilt only for a new version. An unchanged response keeps the existing tag
        // views, one view per summary item.
        if (response.isNewVersion()) {
            tagsLayout.removeAllViews();
            ArrayList<ZoneStatus.SumItem> mvpnList = response.getSumList();
            for (int i = 0; i < mvpnList.size(); i++) {
                tagsLayout.addView(buildTagView(mvpnList.get(i)));
            }
        }
    }

    /**
     * The etag is stored first, so the next fetch sends this response's version.
     */
    private void applyResponse(ZoneStatus response) {
        etag = response.getVersion();
        extraJson = response.getExtraJson();
        renderState(response);
        // The zone is redrawn on every response, changed or not, using the response's site and
        // fleet ids as keys into the cached zone JSON.
        drawZone(response.getSite(), response.getZoneFleetId());

        // The list refresh follows the same new-version rule as the tags in renderState.
        if (response.isNewVersion()) {
            spotAdapter.setData(response);
            spotListAdapter.notifyAdapterChanged();
        }
    }

    /**
     * The notice bar can only change on the UI thread, so callbacks from other threads go through
     * here.
     */
    private void postMessage(String message) {
        activity.runOnUiThread(() -> showMessage(message));
    }

    /**
     * An empty message hides the notice bar entirely.
     */
    private void showMessage(String message) {
        if (message.equals("")) {
            noticeText.setVisibility(View.GONE);
        } else {
            noticeText.setVisibility(View.VISIBLE);
            noticeText.setText(message);
            // Selecting the TextView lets a marquee-ellipsized line scroll.
            noticeText.setSelected(true);
        }
    }

    /**
     * The placeholders are replaced by fillUrlTemplate before loading, so the page gets the driver
     * and zone values.
     */
    private void loadPage(WebView webView, String url) {
        webView.loadUrl(fillUrlTemplate(url));
    }

    /**
     * Turns a stored or sent SpotMessage into a chat list item. The list's sender id decides
     * whether the item is drawn as this device's own message.
     */
    private void appendChatMessage(SpotMessage msg) {
        ChatUser chatUser = new ChatUser(msg.getClientId(), msg.getUsername(),
                "", true);
        MessageItem message = new MessageItem(msg.getMsgId(), 0, chatUser, msg.getContent(),
                new Date(msg.getTimeStamp()), true, "", 0);
        // Adds the item at the newest end of the list and scrolls to it.
        messageAdapter.addToStart(message, true);
    }

    /**
     * The adapter is created once and reused, so spot data survives a rebuilt view; the HintSheet
     * is rebuilt each time.
     */
    private void setupSpotList() {
        if (spotAdapter == null) {
            spotAdapter = new SpotListAdapter(activity);
        }
        spotListAdapter = new HintSheet(activity, new LinearLayoutManager(activity));
        // With a minimum of one item, the sheet always has a row to show.
        spotListAdapter.setMinItemCount(1);
        spotListAdapter.setHintAdapter(spotAdapter);
        spotView = spotListAdapter.getView();
    }

    /**
     * Builds the eTag tab. Tapping its text opens a confirmation first; the request is sent only
     * after the user confirms.
     */
    private void setupEtagTab() {
        etagBinding = MessageScrollBinding.inflate(activity.getLayoutInflater());
        etagBinding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        etagBinding.text.setOnClickListener(this::confirmEtagChange);
        ViewBackgrounds.setStrokedBackgroundDp(etagBinding.text, "#00000000", 4,
                "#007AFF", 15);
    }

    /**
     * Builds the chat tab. A submitted message is published, stored and shown. History is loaded
     * at build time and again in onResume.
     */
    private void setupChatTab() {
        chatBinding = MessagesBinding.inflate(activity.getLayoutInflater());
        chatBinding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chatBinding.input.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {

                // Outgoing messages go to "spot/<zoneId>/up" with sender "mid.<driverMid>". That
                // same sender id is what updateChatMsg later matches as this device's own message.
                String topic = "spot/" + zoneId + "/up";
                String mvpn = "mid." + GlobalState.driverMid;
                String msgId = SpotMessage.generateRandomId();
                // The last time argument is now plus 19 hours, that is 19 × 3600 × 1000 =
                // 68,400,000 ms later.
                SpotMessage chatMsg = new SpotMessage(topic, zoneId, mvpn, GlobalState.accountName, msgId, 0, input.toString()
                        , System.currentTimeMillis(), System.currentTimeMillis() + 19 * 3600 * 1000);
                // Publish comes first, then store, then display. If toJson throws, nothing is
                // published, stored or shown.
                try {
                    ArrayList<String> topics = ChatUtils.splitCommaList(topic);
                    MqttManager.getInstance().publishToTopics(topics, chatMsg.toJson().toString(), 0);
                    chatStore.addMessage(chatMsg);
                    appendChatMessage(chatMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning true tells the chat input that the text was accepted, so it clears the
                // field.
                return true;
            }
        });
        // The sender id given to the adapter matches the client id of outgoing messages, which is
        // how own messages are marked.
        messageAdapter = new MessagesListAdapter(
                "mid." + GlobalState.driverMid, this::loadImage);
        chatBinding.list.setAdapter(messageAdapter);
        loadChatHistory();
    }

    /**
     * Builds the wallet tab. Its web view loads through a POST with a form body of driver mid and
     * zone id. The refresh icon posts the same body again, and the back icon steps back through
     * the web history.
     */
    private void setupWalletTab() {
        String walletUrl = "https://spot-ledger.example/spot/inoutsum?mid=X000TEST000&spotid=P001";
        String postOptions = "mid=" + GlobalState.driverMid + "&spotid=" + zoneId;
        walletBinding = ImageWebBinding.inflate(activity.getLayoutInflater(), null, false);
        walletBinding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        walletBinding.secondaryImage.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.ic_refresh));
        walletBinding.primaryImage.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.ic_back));
        walletBinding.secondaryImage.setOnClickListener((View v) -> loadWalletPage(walletUrl, postOptions, v));
        walletBinding.primaryImage.setOnClickListener((View v) -> walletGoBack(v));
        loadPostPage(walletBinding.webView, walletUrl, postOptions);
    }

    /**
     * Appends the label, then the content, and styles them by offsets from the builder's previous
     * length. For an empty builder with label "A " and content "12", the label span covers 0–2 in
     * black, and the content covers 2–4 in white at 26dp.
     */
    private SpannableStringBuilder buildStyledText(SpannableStringBuilder builder, String label, String content) {
        int begin = builder.length();
        int labelSize = label.length();
        int contentSize = content.length();
        ForegroundColorSpan labelSpan = new ForegroundColorSpan(Color.parseColor("#000000"));
        ForegroundColorSpan contentSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        AbsoluteSizeSpan contentSizeSpan = new AbsoluteSizeSpan(26, true); // 26dp

        builder.append(label);
        builder.append(content);
        // INCLUSIVE_INCLUSIVE spans also take in text later inserted at their edges.
        builder.setSpan(labelSpan, begin, begin + labelSize, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(contentSpan, begin + labelSize, begin + labelSize +
                contentSize, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(contentSizeSpan, begin + labelSize, begin + labelSize +
                contentSize, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    private void setupFaqTab() {
        faqBinding = ImageWebBinding.inflate(activity.getLayoutInflater(), null, false);
        faqBinding.getRoot().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        faqBinding.secondaryImage.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.ic_refresh));
        faqBinding.primaryImage.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.ic_back));
        faqBinding.secondaryImage.setOnClickListener(this::reloadFaq);
        faqBinding.primaryImage.setOnClickListener(this::faqGoBack);
        loadDashboard(faqBinding.webView);
    }

    /**
     * tabContainer must already be set, because inflateHeader adds the header to it. The FAQ
     * binding exists only when FAQ is enabled, and the FAQ tab is hidden otherwise.
     */
    private void initTabs() {
        inflateHeader();
        setupSpotList();
        setupEtagTab();
        setupWalletTab();
        setupChatTab();
        if (GlobalState.isFaqEnabled()) {
            setupFaqTab();
        }
    }

    /**
     * Builds one summary tag such as "X 3": the name plus a space is the label and the count is
     * the content. With its margins, the tag wraps within the Flexbox.
     */
    private TextView buildTagView(ZoneStatus.SumItem tag) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        TextView textView = new TextView(activity);
        buildStyledText(builder, tag.getName() + " ", String.valueOf(tag.getCount()));
        textView.setText(builder);
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
        );
        // These margins are raw pixels, not dp.
        layoutParams.setMargins((int) (10), (int) (5), (int) (10), (int) (0));
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        textView.setLines(1);

        return textView;
    }

    /**
     * The header is inflated without a parent, so any layout params on its root are dropped before
     * it is added to tabContainer.
     */
    private void inflateHeader() {
        View header = activity.getLayoutInflater().inflate(R.layout.merge_site_header, null);
        titleText = header.findViewById(R.id.title_text);
        tagsLayout = header.findViewById(R.id.tags_layout);
        actionText = header.findViewById(R.id.msg_text);
        ViewBackgrounds.setOvalBackground(actionText, "#FFFFFF", "#FFFFFF");
        tabContainer.addView(header);
    }

    /**
     * Every tab is set back to the primary color, so that selectTab can highlight exactly one.
     */
    private void resetTabColors() {
        binding.homeTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.spotTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.etagTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.walletTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.chatTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.faqTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
    }

    /**
     * Maps the zone color code to a color resource. Codes 1, 2, 4 and 5 have their own colors, and
     * any other code, such as 0 or 3, uses color_default.
     */
    private int getColorForCode(int colorCode) {
        switch (colorCode) {
            case 1:
                return ResourceUtils.getColor(activity, R.color.color_1);
            case 2:
                return ResourceUtils.getColor(activity, R.color.color_2);
            case 4:
                return ResourceUtils.getColor(activity, R.color.color_4);
            case 5:
                return ResourceUtils.getColor(activity, R.color.color_5);
            default:
                return ResourceUtils.getColor(activity, R.color.color_default);
        }
    }

    /**
     * Draws only after the map callback onMapReady has stored googleMap. Zone shapes come from the cached
     * "spot_zone" JSON, looked up first by fleet and then by fleet+zone. For fleet "A" and zone
     * "3" the key is "A3". If any key or field is missing, JSONException skips the polygon and
     * camera move.
     */
    private void drawZone(String zone, String fleet) {
        if (googleMap != null) {
            // Clearing first removes the previous polygon, so each response leaves one zone drawn.
            googleMap.clear();
            // The default "{}" makes the fleet lookup throw, so nothing is drawn until zone data
            // is cached.
            String zones = PrefsHelper.readString(activity, PrefsHelper.spotDataPrefs, "spot_zone", "{}");

            try {
                // 訪問 fleet
                JSONObject fleets = new JSONObject(zones);
                JSONObject carNums = fleets.getJSONObject(fleet);
                JSONObject regions = carNums.getJSONObject(fleet + zone);

                // 获取 points 字段
                JSONArray points = regions.getJSONArray("points");
                // 定義多邊形的頂點座標
                ArrayList<LatLng> spotPoints = parseSpotPoints(points);

                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(spotPoints);
                polygonOptions.strokeWidth(4);
                // The RGB of the zone color is kept and the alpha is replaced. The stroke uses
                // alpha 0xFF and is fully opaque. 0x30 is about 19% opaque, so the fill for
                // 0xFF00FF00 becomes 0x3000FF00.
                polygonOptions.strokeColor((getColorForCode(regions.getInt("colorCode")) & 0xFFFFFF) |
                        (0xFF << 24));
                polygonOptions.fillColor((getColorForCode(regions.getInt("colorCode")) & 0xFFFFFF) |
                        (0x30 << 24));
                double xCenter = regions.getDouble("xCenter");
                double yCenter = regions.getDouble("yCenter");
                // yCenter is used as latitude and xCenter as longitude. The camera jumps to zoom
                // 15 with no animation.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(yCenter, xCenter), 15);
                googleMap.moveCamera(cu);
                googleMap.addPolygon(polygonOptions);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each element must have numeric "lat" and "lon", or JSONException ends the whole draw. Array
     * order becomes the vertex order, and an empty array yields an empty list.
     */
    private ArrayList parseSpotPoints(JSONArray points) throws JSONException {
        ArrayList<LatLng> spotPoints = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            double lat = point.getDouble("lat");
            double lon = point.getDouble("lon");
            spotPoints.add(new LatLng(lat, lon));
        }
        return spotPoints;
    }

    /**
     * Asks whether the eTag change has taken effect. Only a true result hides the header button;
     * failures are ignored and leave the button as it was.
     */
    private void checkEtagStatus() {
        new EtagChangeTask(new AsyncResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    binding.header.actionButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Boolean context, String errorCode, String errorMessage,
                                    Exception exception) {
            }
        }).execute();
    }

    /**
     * Shows a loading dialog, then runs the change request. Both callbacks dismiss the dialog
     * before showing the result dialog.
     */
    private void requestEtagChange() {
        Dialog progressDialog = DialogFactory.createLoadingDialog(activity);
        progressDialog.show();
        new EtagChangeTask2(new AsyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean context) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialogs.showMessageWithLabel(activity, "申請成功",
                        "已申請更換eTag，下次被通知「進第一車場」，要按右上角「用新eTag」，啟用新eTag。"
                        , "知道了").show();

            }

            @Override
            public void onFailure(Boolean context, String error, String text, Exception exception) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialogs.showMessageWithLabel(activity, "申請失敗",
                        "請稍後再試", "知道了").show();
            }
        }).execute();
    }

    /**
     * Any earlier request is cancelled first. Setting fetching to true keeps pollLoop from
     * starting another request until a callback clears it.
     */
    private void fetchStatus() {
        if (fetchTask != null) {
            fetchTask.cancelTask();
        }
        fetching = true;
        fetchTask = new MvpnListTask(zoneId, etag, new AsyncResultCallback<ZoneStatus>() {

            @Override
            public void onSuccess(ZoneStatus result) {
                fetching = false;
                // With fetchPeriod 10 and success at time t, polling may fetch after t+10000 ms,
                // and a spot-tab tap refetches after t+5000 ms.
                nextFetchTime = System.currentTimeMillis() + fetchPeriod * 1000;
                nextCheckTime = System.currentTimeMillis() + fetchPeriod * 1000 / 2;
                applyResponse(result);
            }

            @Override
            public void onFailure(ZoneStatus context, String errorCode, String errorMessage,
                                    Exception exception) {
                fetching = false;
                // On failure the deadline is set to now, so the next one-second poll tick retries
                // at once.
                nextFetchTime = System.currentTimeMillis();
                nextCheckTime = System.currentTimeMillis() + fetchPeriod * 1000 / 2;
            }
        });
        fetchTask.execute();
    }

    private void returnToMain() {
        // getActivity() is null once the fragment is detached, and then nothing happens.
        if (getActivity() != null)
            ((MainActivity) getActivity()).returnToHome();
    }

    @Override
    public void onReturn() {
        returnToMain();
    }

    private void onEtagChangeConfirmed() {
        requestEtagChange();
    }

    /**
     * Opens a confirmation with a confirm and a back button. Only confirm reaches
     * requestEtagChange; the back button has no action.
     */
    private void confirmEtagChange(View v) {
        ConfirmDialog2.create(activity, "確認",
                "按下確認更換後，會進不了車場，影響您進場載客。", "確定更換",
                this::onEtagChangeConfirmed, "返回", null).show();

    }

    /**
     * Loads a chat image from its URL into the given view with Picasso.
     */
    private void loadImage(ImageView imageView, String url, Object payload) {
        Picasso.with(activity)
                .load(url)
                .into(imageView);
    }

    /**
     * Posts the same URL and form body again, which reloads the wallet page.
     */
    private void loadWalletPage(String url, String postOptions, View v) {
        loadPostPage(walletBinding.webView, url, postOptions);
    }

    /**
     * Steps back only when the web view has history, so a tap on the first page does nothing.
     */
    private void walletGoBack(View v) {
        if (walletBinding.webView.canGoBack()) {
            walletBinding.webView.goBack();
        }
    }

    private void reloadFaq(View v) {
        loadDashboard(faqBinding.webView);
    }

    private void faqGoBack(View v) {
        if (faqBinding.webView.canGoBack()) {
            faqBinding.webView.goBack();
        }
    }

    /**
     * Messages are added one by one at the newest end, so the last one from the store ends up
     * newest in the list.
     */
    protected void loadChatHistory() {
        ArrayList<SpotMessage> messages = chatStore.loadMessages(zoneId);
        for (int i = 0; i < messages.size(); i++) {
            appendChatMessage(messages.get(i));
        }
    }

    /**
     * EventBus delivers chat messages here on the main thread, but only between onResume's
     * register and onPause's unregister.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void updateChatMsg(SpotMessage msg) {
        ChatUser chatUser = new ChatUser(msg.getClientId(), msg.getUsername(),
                "", true);
        MessageItem message = new MessageItem(msg.getMsgId(), 0, chatUser, msg.getContent(),
                new Date(msg.getTimeStamp()), true, "", 0);
        // Messages whose client id is this device's own take the update path instead of being added as
        // new entries, since the sender has already shown them in appendChatMessage.
        if (msg.getClientId().equals("mid." + GlobalState.driverMid)) {
            messageAdapter.update(message);
        } else {
            messageAdapter.addToStart(message, true);
        }
    }

    /**
     * stateController is created in onViewCreated, but the log listener is added in onCreate, so
     * early notifications are dropped.
     */
    private void showBannerMessage(NotificationMessage message) {
        if (stateController != null) {
            stateController.showMessage(message);
        }
    }

    /**
     * Runs on refreshThread and checks once a second. It never calls fetchStatus itself; it posts
     * fetchIfDue to the UI thread. Interrupting the thread makes sleep throw, which ends the loop.
     */
    private void pollLoop() {
        try {
            while (true) {
                if (!fetching) {
                    long now = System.currentTimeMillis();
                    if (now > nextFetchTime) {
                        activity.runOnUiThread(this::fetchIfDue);
                    }
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the conditions again on the UI thread. Ticks posted before the first fetch set
     * fetching return without starting a second request.
     */
    private void fetchIfDue() {
        if (!fetching && System.currentTimeMillis() > nextFetchTime) {
            fetchStatus();
        }
    }

    /**
     * Clears the content area and adds the one view for the position. Tabs 3, 4 and 5 also hide
     * the header bar. A position outside 0 to 5 leaves the content empty with no tab highlighted.
     */
    public void selectTab(int position) {
        resetTabColors();
        tabContainer.setVisibility(View.VISIBLE);
        // 移除所有旧的视图
        contentContainer.removeAllViews();
        if (position == 0) {
            binding.homeTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            contentContainer.addView(homeView);

        } else if (position == 1) {
            binding.spotTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            contentContainer.addView(spotView);
            // The list is refreshed whenever the spot tab is shown, so data that arrived while
            // another tab was open appears.
            spotListAdapter.notifyAdapterChanged();
        } else if (position == 2) {
            binding.etagTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            contentContainer.addView(etagBinding.getRoot());
        } else if (position == 3) {
            binding.walletTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.setVisibility(View.GONE);
            contentContainer.addView(walletBinding.getRoot());
        } else if (position == 4) {
            binding.chatTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.setVisibility(View.GONE);
            contentContainer.addView(chatBinding.getRoot());
        } else if (position == 5) {
            binding.faqTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.setVisibility(View.GONE);
            contentContainer.addView(faqBinding.getRoot());
        }
    }

    private void onBackClick(View v) {
        activity.returnToHome();
    }

    private void onCheckClick(View v) {
        checkEtagStatus();
    }

    private void onNoticeClick(View v) {
        MessageDialogs.showMessage(activity,
                "班區通知", noticeText.getText().toString()).show();
    }

    /**
     * Each tab handler also records selectedTab, so onSaveInstanceState can store the visible tab.
     */
    private void onHomeTabClick(View v) {
        selectedTab = 0;
        selectTab(0);
    }

    /**
     * Besides switching tabs, this refetches once half a period has passed since the last result.
     * With period 10 and a result at t, a tap at t+6000 ms fetches, and a tap at t+3000 ms does
     * not.
     */
    private void onSpotTabClick(View v) {
        selectedTab = 1;
        selectTab(1);
        long now = System.currentTimeMillis();
        if (now > nextCheckTime) {
            fetchStatus();
        }
    }

    private void onEtagTabClick(View v) {
        selectedTab = 2;
        selectTab(2);
    }

    private void onWalletTabClick(View v) {
        selectedTab = 3;
        selectTab(3);
    }

    private void onChatTabClick(View v) {
        selectedTab = 4;
        selectTab(4);
    }

    private void onFaqTabClick(View v) {
        selectedTab = 5;
        selectTab(5);
    }

    /**
     * The host context must be a MainActivity, because the cast fails otherwise. The log listener
     * is added here and removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getContext();
        LogWriter.getInstance(getContext()).addListener(this);
        chatStore = ChatStore.getInstance(getContext());

        // Missing arguments leave the defaults: empty service and zone ids, a 10-second period and
        // no eTag tab.
        Bundle args = getArguments();
        if (args != null) {
            serviceId = args.getString("svcId", "");
            fetchPeriod = args.getInt("fetchPeriod", 10);
            zoneId = args.getString("zoneId", "");
            hasEtag = args.getBoolean("hasEtag", false);
        }

        // The poll thread lives from here until onDestroy, across view re-creation and pauses.
        refreshThread = new Thread(this::pollLoop);
        Log.d("HSR_DATA_REFRESH_THREAD", "Thread Start.");
        refreshThread.start();
    }

    /**
     * Reads data.msg. optString gives "" for a missing key, which hides the notice bar. A missing
     * "data" object changes nothing.
     */
    @Override
    public void onAccept(JSONObject data) {
        JSONObject body = data.optJSONObject("data");
        if (body != null) {
            String message = body.optString("msg");
            postMessage(message);
        }
    }

    /**
     * Inflates the layout binding. The chat tab button is hidden here, so tab 4 cannot be opened
     * by a tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = ZoneStatusBinding.inflate(inflater, container, false);
        binding.chatTab.setVisibility(View.GONE);
        return binding.getRoot();
    }

    /**
     * Stops log callbacks and interrupts the poll thread, which exits at its next sleep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogWriter.getInstance(getContext()).removeListener(this);
        if (taskManager != null) {
            taskManager.setEventListener(null);
        }

        if (refreshThread != null) {
            Log.d("HSR_DATA_REFRESH_THREAD", "Thread Interrupt.");
            refreshThread.interrupt();
        }
    }

    /**
     * Removes the map fragment with this id from the parent manager when present, so a later view
     * does not find the old instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SupportMapFragment fragment = (SupportMapFragment) getParentFragmentManager().findFragmentById(R.id.idEmapView);
        if (fragment != null) {
            getParentFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Cancelling the request and clearing fetching keeps a cut-off request from leaving fetching
     * stuck at true.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }

        if (taskManager != null) {
            taskManager.setResetListener(null);
            taskManager.setEventListener(null);
            taskManager.setRouteListener(null);
        }

        if (fetchTask != null) {
            fetchTask.cancelTask();
        }
        fetching = false;

        // Unregistering here matches the register at the end of onResume.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Runs after onViewCreated, so stateController and messageAdapter already exist. Clearing etag
     * makes this fetch send an empty version.
     */
    @Override
    public void onResume() {
        super.onResume();

        stateController.refreshState(false);
        if (taskManager != null) {
            taskManager.setResetListener(this);
            taskManager.setEventListener(this);
            taskManager.setRouteListener(this);
        }

        if (mapFragment != null) {
            mapFragment.onResume();
        }

        // A dutyStatus of 1 asks the activity to go home, but the rest of this method still runs.
        if (GlobalState.dutyStatus == 1) {
            returnToMain();
        }

        this.etag = "";
        fetchStatus();
        // The chat list is cleared before reloading, so history is not shown twice after a pause.
        messageAdapter.clear(true);
        loadChatHistory();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selected tab is saved under "position" and restored in onViewStateRestored.
        outState.putInt("position", selectedTab);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("position", 0);
            selectTab(selectedTab);
        }
    }

    /**
     * Called by the task manager; the reset runs on the UI thread.
     */
    @Override
    public void onAction() {
        activity.runOnUiThread(this::resetSite);
    }

    private void resetSite() {
        stateController.refreshState(false);
    }

    private void updateSite(String title, String displayText, String command, String state) {
        showSiteInfo(title, displayText, command, state);
    }

    /**
     * Fills the title and the command label. The label is dimmed to 0.2 alpha whenever dutyStatus
     * or fareType is non-zero, the same condition that onCommandClick refuses.
     */
    private void showSiteInfo(String title, String displayText, String command, String state) {
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        actionText.setText(displayText);
        if (GlobalState.dutyStatus != 0 || GlobalState.fareType != 0) {
            actionText.setAlpha(0.2f);
        } else {
            actionText.setAlpha(1f);
        }
        // An empty command makes the label plain text: transparent background, black text and no
        // click handler. Any other command gets a white oval, blue text and a click handler.
        if (command.equals("")) {
            ViewBackgrounds.setOvalBackground(actionText, "#00FFFFFF", "#00FFFFFF");
            actionText.setTextColor(Color.parseColor("#000000"));
            actionText.setOnClickListener(null);
        } else {
            ViewBackgrounds.setOvalBackground(actionText, "#FFFFFF", "#FFFFFF");
            actionText.setTextColor(Color.parseColor("#007AFF"));
            actionText.setOnClickListener((View v) -> onCommandClick(displayText, command, state, v));
        }
    }

    /**
     * Refuses with a dialog unless dutyStatus and fareType are both 0. "oncar" and "offcar" send
     * METER status commands and play a voice prompt, and "oncar" also resets spotQueueState. Any
     * other command uploads a JSON report to serviceId with the driver, state, position, site and
     * flags.
     */
    private void onCommandClick(String displayText, String command, String state, View view) {
        if (GlobalState.dutyStatus != 0 || GlobalState.fareType != 0) {
            MessageDialogs.showMessageWithLabel(activity, "進班提示", "請於首頁啟動服務" +
                    "，才可進退班", "了解").show();
            return;
        }
        taskManager.showEventMessage("按『" + displayText + "』");
        if (command.equals("oncar")) {
                taskManager.sendStatusCmd("METER", "8");
                GlobalState.spotQueueState = 0;
                taskManager.showWarningMessage("載客除班");
                taskManager.playOnCarVoice();
        } else if (command.equals("offcar")) {
                taskManager.sendStatusCmd("METER", "9");
                taskManager.playOffCarVoice();
        } else {
            try {
                JSONObject info = new JSONObject();
                info.put("mvpn", GlobalState.driverMvpn);
                info.put("state", state);
                // The filtered or raw position is chosen by one flag, so longitude and latitude
                // always come from the same source.
                double longit = GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude;
                double lati = GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude;
                // Six decimals is about 0.1 m of latitude. The decimal separator is always a
                // period.
                info.put("longit", String.format(Locale.US, "%.6f", longit));
                info.put("lati", String.format(Locale.US, "%.6f", lati));
                info.put("cmd", command);
                info.put("site", zoneId);
                // "meter" is "1" only when the order stage is idle, and "BAr_flag" is "1" only
                // when dispatchState is 1.
                info.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
                info.put("BAr_flag", GlobalState.dispatchState == 1 ? "1" : "0");
                if (extraJson == null) {
                    info.put("extra_json", new JSONObject());
                } else {
                    info.put("extra_json", extraJson);
                }
                taskManager.uploadGgsJson(serviceId, info.toString(), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the map for drawZone. Enabling the my-location layer throws a SecurityException if
     * location permission has not been granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMyLocationEnabled(true);

        UiSettings uiSettings = googleMap.getUiSettings();
        // Panning is off, while zoom and rotate stay on.
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);

        googleMap.setMapStyle(new MapStyleOptions(ResourceUtils.getString(activity, R.string.mapstyle_aubergine)));

        // Zoom is held between 11 and 19. The first view centres on the raw location at zoom 13,
        // until drawZone moves it to the zone at 15.
        googleMap.setMinZoomPreference(11f);
        googleMap.setMaxZoomPreference(19f);

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalState.rawLatitude, GlobalState.rawLongitude), 13);
        googleMap.moveCamera(cu);
    }

    /**
     * May be called off the UI thread, and before onCreate assigns activity; in that case it
     * returns.
     */
    @Override
    public void onLogAdded(NotificationMessage message) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> showBannerMessage(message));
    }

    /**
     * Same guard as onLogAdded; the status update runs on the UI thread.
     */
    @Override
    public void onMaskModeUpdated(String message, int color) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> updateMapStatus(message, color));
    }

    private void updateMapStatus(String message, int color) {
        if (stateController != null) {
            stateController.updateMessageStatus(message, color);
        }
    }

    /**
     * taskManager is set here, before onResume registers listeners. getMapAsync is requested on
     * every start, so onMapReady runs again.
     */
    @Override
    public void onStart() {
        super.onStart();
        taskManager = ((MainApplication) activity.getApplication()).getTaskManager();
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
            mapFragment.onStart();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapFragment != null) {
            mapFragment.onStop();
        }
    }

    /**
     * Configures the web view and POSTs the body, encoded with the platform default charset. The
     * form values are not URL-encoded.
     */
    private void loadPostPage(WebView webView, String url, String postOptions) {
        WebViewHelper.setupWebView(activity, webView);
        webView.postUrl(url, postOptions.getBytes());
    }

    /**
     * The template is filled in loadPage, and the result is loaded into the FAQ web view.
     */
    private void loadDashboard(WebView webView) {
        WebViewHelper.setupWebView(activity, webView);
        String postOptions = "https://support-portal.example/spot/dashboard?virtualAppId=%%vAppId%%&mid=%%mid%%&virtualOpenTarget=%%vOpenTarget%%&app_id=%%appId%%&Name=%%applicant%%&Version=%%appVer%%&Phone=%%gprsno%%&DrvRole=%%drvRole%%&Os=%%os%%&Mvpn=%%mvpn%%&Carno=%%carNo%%&open_target=%%openTarget%%&Fleet=%%fleet%%&spot=%%spot%%";
        loadPage(faqBinding.webView, postOptions);
    }

    /**
     * tabContainer and contentContainer must be found before initTabs and selectTab, which use
     * them. The eTag and FAQ tabs follow hasEtag and the FAQ setting.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.header.titleText.setText("實體班點");
        binding.header.actionButton.setText("用新Etag");
        binding.header.actionButton.setTextColor(Color.parseColor("#FF0000"));

        tabContainer = view.findViewById(R.id.id_tabbar);
        contentContainer = view.findViewById(R.id.ll_fragments_container);
        mapContainer = view.findViewById(R.id.ll_spot_status_hugehint_bar);
        stateController = new StatusBanner(activity, mapContainer);
        noticeText = view.findViewById(R.id.abstract_message);
        resetTabColors();
        // 由 drawableLeft、drawableTop、drawableRight、drawableBottom 指定的区域
        binding.header.backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        binding.header.backButton.setOnClickListener(this::onBackClick);
        binding.header.actionButton.setOnClickListener(this::onCheckClick);
        zoneNoticeText = view.findViewById(R.id.tv_spot_msg);
        homeView = view.findViewById(R.id.merge_spot_map_view);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.idEmapView);
        initTabs();
        binding.etagTab.setVisibility(hasEtag ? View.VISIBLE : View.GONE);
        binding.faqTab.setVisibility(GlobalState.isFaqEnabled() ? View.VISIBLE : View.GONE);
        zoneNoticeText.setOnClickListener(this::onNoticeClick);
        zoneNoticeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm, 0, 0, 0);
        binding.homeTab.setOnClickListener(this::onHomeTabClick);
        binding.spotTab.setOnClickListener(this::onSpotTabClick);
        binding.etagTab.setOnClickListener(this::onEtagTabClick);
        binding.walletTab.setOnClickListener(this::onWalletTabClick);
        binding.chatTab.setOnClickListener(this::onChatTabClick);
        binding.faqTab.setOnClickListener(this::onFaqTabClick);

        // Shows the saved or default tab once every tab view exists.
        selectTab(selectedTab);
    }

    /**
     * Even a failure payload carries site data. It updates the header and schedules the next fetch
     * from "fetch_seconds", default 10. With 30, polling waits 30000 ms and a spot-tab tap waits
     * 15000 ms. fetchPeriod itself is not changed.
     */
    @Override
    public void onFailure(JSONObject data) {
        JSONObject body = data.optJSONObject("data");
        if (body != null) {
            int fetch = body.optInt("fetch_seconds", 10);
            String title = body.optString("site_name", "");
            String command = body.optString("next_cmd", "");
            String commandName = body.optString("next_cmd_name", "");
            String state = body.optString("state");
            // Missing fields become empty strings, so an absent next_cmd shows the label as plain
            // text.
            activity.runOnUiThread(() -> updateSite(title, commandName, command, state));
            nextFetchTime = System.currentTimeMillis() + fetch * 1000;
            nextCheckTime = System.currentTimeMillis() + fetch * 1000 / 2;
        }
    }

    /**
     * The placeholders are case-sensitive, so "%%openTarget%%" does not touch "%%vOpenTarget%%".
     * The patterns are matched literally. "%%appCode%%" has no match in the dashboard
     * template.
     */
    private String fillUrlTemplate(String urlTemplate) {
        return urlTemplate.replace("%%openTarget%%", "")
                .replace("%%appId%%", "YOUR_APP_ID")
                .replace("%%vOpenTarget%%", encodeParam(GlobalState.virtualOpenTarget))
                .replace("%%vAppId%%", encodeParam(GlobalState.virtualAppId))
                .replace("%%drvRole%%", encodeParam(GlobalState.driverRole))
                .replace("%%mid%%", encodeParam(GlobalState.driverMid))
                .replace("%%gprsno%%", encodeParam(GlobalState.gprsNo))
                .replace("%%mvpn%%", encodeParam(GlobalState.driverMvpn))
                .replace("%%carNo%%", encodeParam(GlobalState.carNo))
                .replace("%%fleet%%", encodeParam(GlobalState.fleetId))
                .replace("%%os%%", "android")
                .replace("%%applicant%%", encodeParam(GlobalState.accountName))
                .replace("%%appVer%%", "1.11.52")
                .replace("%%appCode%%", String.valueOf(1115213))
                .replace("%%spot%%", encodeParam(zoneId));
    }

    /**
     * null becomes "", and other values are percent-encoded, so a space becomes "%20".
     */
    private String encodeParam(String value) {
        return value == null ? "" : Uri.encode(value);
    }
}
