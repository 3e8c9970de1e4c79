/*
 * Fetches zones through ZoneFetchTask and keeps only those whose zone id matches a station title
 * in GlobalState.stationList. It caches the matches under a fresh random request id and hands them
 * to the view. Later refreshes can replay that cache instead of fetching again.
 */
package app.zone2;

import app.net2.RouteStop;
import app.state.GlobalState;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class ZonePresenter {
    private ZoneListener view;
    /**
     * Blocks overlapping fetches; both callbacks clear it.
     */
    private boolean loading = false;
    private ArrayList zones = new ArrayList();
    private String requestId = "";

    public interface ZoneListener {
        void onZonesLoaded(ArrayList zones, String requestId);
    }

    public void setView(ZoneListener view) {
        this.view = view;
    }

    public void refresh(Context context, String requestId) {
        // With isConnected false after a successful load, this replays the cached zones and the stored request id instead
        // of fetching. onSuccess sets isConnected false, so later refreshes reuse the cache until
        // it is set true again.
        if (!GlobalState.isConnected && view != null && !requestId.isEmpty() && !this.requestId.isEmpty()) {
            view.onZonesLoaded(zones, this.requestId);
            return;
        }
        // Nothing happens while a fetch is in flight or when channelId is empty. Note that the
        // caller's requestId only decides whether the cache may be replayed.
        if (loading || GlobalState.channelId.isEmpty()) {
            return;
        }
        loading = true;
        ZoneFetchTask task = new ZoneFetchTask(context, new com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                ArrayList loaded = (ArrayList) result;
                GlobalState.isConnected = false;
                loading = false;
                ArrayList filtered = new ArrayList();
                for (int i = 0; i < loaded.size(); i++) {
                    ZoneInfo zone = (ZoneInfo) loaded.get(i);
                    for (int j = 0; j < GlobalState.stationList.size(); j++) {
                        RouteStop station = (RouteStop) GlobalState.stationList.get(j);
                        // Each zone attaches to the first station whose title equals its zoneId.
                        // Zones with no matching station are dropped.
                        if (zone.zoneId.equals(station.title)) {
                            zone.station = station;
                            filtered.add(zone);
                            break;
                        }
                    }
                }
                zones.clear();
                zones.addAll(filtered);
                // Every successful load gets a new UUID, which lets the view tell fresh results
                // from replayed ones.
                ZonePresenter.this.requestId = UUID.randomUUID().toString();
                if (view != null) {
                    view.onZonesLoaded(filtered, ZonePresenter.this.requestId);
                }
            }

            @Override
            public void onFail(String message) {
                // On failure, the previous zones and request id stay cached, so a later replay
                // still returns them.
                loading = false;
            }
        });
        task.execute();
    }
}
