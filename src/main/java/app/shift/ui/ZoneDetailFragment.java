package app.shift.ui;

import app.zone.ZoneApiUrls;
import app.zone.ZoneInfo;
import app.zone.ZoneInfoAdapter;
import app.zone.ZoneTableAdapter;

import app.binding.ToolbarBinding;

import app.state.GlobalState;

import app.net2.HintSheet;
import app.net2.PrefsHelper;
import app.net2.RouteStop;

import app.request.JsonRequest;

import reserve.BaseJsonFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of the zone ZoneMapFragment's nearby list picks: its card (name and statistics), notice
 * and car queue, as ZoneMapFragment shows them for its own zone, with the favourite switch for the
 * starred zone ids it hands over ("recvStar"), kept where ZoneMapFragment reads them ("favoriteZone").
 * The empty favourite slot ("_01") names no zone: it lists the zones of the zone list to pick from.
 */
public class ZoneDetailFragment extends BaseJsonFragment implements ZoneInfoAdapter.ZoneSelectListener {
    private MainActivity activity;
    private ToolbarBinding header;
    private TextView zoneMessageView;
    private ZoneInfoAdapter zoneListAdapter;
    private HintSheet zoneAdapter;
    private ZoneTableAdapter queueListAdapter;
    private HintSheet queueAdapter;
    private String zoneId = "";
    private ArrayList<String> starredZoneIds = new ArrayList<>();

    private boolean isStarred() {
        return starredZoneIds.contains(zoneId);
    }

    private interface Reply {
        void on(JSONObject result);
    }

    /** GETs a zone endpoint's URL; a failed request leaves the screen as it is. */
    private void fetch(String payload, Reply reply) {
        new JsonRequest(activity, payload, (t) -> {
            reply.on(t);
            return null;
        }, (t) -> null).send();
    }

    private void showZone(String id) {
        zoneId = id;
        RouteStop zone = GlobalState.findRouteStop(zoneId);
        zoneMessageView.setVisibility(View.GONE);
        queueListAdapter.setItems(new ArrayList<>(), zoneId);
        queueAdapter.refresh();
        queueAdapter.getView().setVisibility(zone == null ? View.GONE : View.VISIBLE);
        header.shareButton.setVisibility(zone == null ? View.GONE : View.VISIBLE);
        header.shareButton.setText(isStarred() ? "移除最愛" : "加入最愛");
        header.title.setText(zone == null ? "設定最愛" : zone.address);
        try {
            if (zone == null) {
                // No zone by that id: the zones of the zone list are offered instead.
                JSONArray zoneIds = new JSONArray();
                for (int i = 0; i < GlobalState.stationList.size(); ++i) {
                    zoneIds.put(((RouteStop) GlobalState.stationList.get(i)).title);
                }
                fetch(ZoneApiUrls.buildNearbyStatsUrl(zoneId, zoneIds, new JSONArray()), (t) -> showZones(t.optJSONArray("nearby"), true));
                return;
            }
            fetch(ZoneApiUrls.buildZoneStatsUrl(zoneId), (t) -> showZones(new JSONArray().put(t), false));
            fetch(ZoneApiUrls.buildZoneMsgUrl(zoneId), this::showZoneMessage);
            fetch(ZoneApiUrls.buildZoneQueueUrl(zoneId), this::updateQueueList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showZoneMessage(JSONObject result) {
        String msg = result.optString("zonemsg", "");
        zoneMessageView.setText(msg);
        zoneMessageView.setVisibility(msg.equals("") ? View.GONE : View.VISIBLE);
    }

    /**
     * The zones to choose from carry the select icon, which picks them; the zone shown carries it
     * only while it is starred.
     */
    private void showZones(JSONArray zones, boolean choosing) {
        ArrayList<ZoneInfo> items = new ArrayList<>();
        for (int i = 0; zones != null && i < zones.length(); ++i) {
            try {
                ZoneInfo parsed = new ZoneInfo(zones.getJSONObject(i), choosing);
                parsed.selected |= starredZoneIds.contains(parsed.zoneId);
                items.add(parsed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        zoneListAdapter.setItems(items);
        zoneAdapter.refresh();
    }

    private void updateQueueList(JSONObject result) {
        queueListAdapter.setItems(ZoneMapFragment.queueRows(result), result.optString("zoneid", ""));
        queueAdapter.refresh();
    }

    /** Stars or unstars the zone shown, keeping the ids ZoneMapFragment sends for its favourites. */
    private void onStarClick(View view) {
        if (isStarred()) {
            starredZoneIds.remove(zoneId);
        } else {
            starredZoneIds.add(zoneId);
        }
        PrefsHelper.writeString(activity, PrefsHelper.dphVarsPrefs, "favoriteZone", new JSONArray(starredZoneIds).toString());
        showZone(zoneId);
    }

    private void onBackClick(View view) {
        activity.goBack();
    }

    @Override
    public void onZoneSelected(String id) {
        showZone(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getContext();
        Bundle args = getArguments();
        if (args != null) {
            zoneId = args.getString("zoneId", "");
            if (args.getStringArrayList("recvStar") != null) {
                starredZoneIds = new ArrayList<>(args.getStringArrayList("recvStar"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.zone_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = ToolbarBinding.bind(view.findViewById(R.id.zone_detail_header));
        header.backButton.setOnClickListener(this::onBackClick);
        header.shareButton.setOnClickListener(this::onStarClick);
        header.helpButton.setVisibility(View.GONE);
        zoneMessageView = view.findViewById(R.id.zone_detail_msg);

        zoneListAdapter = new ZoneInfoAdapter(activity);
        zoneListAdapter.setListener(this);
        zoneAdapter = new HintSheet(activity, new LinearLayoutManager(activity));
        zoneAdapter.setHintAdapter(zoneListAdapter);
        ((LinearLayout) view.findViewById(R.id.zone_detail_zones)).addView(zoneAdapter.getView());

        queueListAdapter = new ZoneTableAdapter(activity);
        queueAdapter = new HintSheet(activity, new LinearLayoutManager(activity));
        // Keeps at least the header row on screen.
        queueAdapter.setMinItemCount(1);
        queueAdapter.setHintAdapter(queueListAdapter);
        ((LinearLayout) view.findViewById(R.id.zone_detail_queue)).addView(queueAdapter.getView());

        showZone(zoneId);
    }
}
