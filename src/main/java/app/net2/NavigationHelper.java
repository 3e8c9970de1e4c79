/*
 * Launches Google Maps turn-by-turn navigation from app data through one private launchMaps, which
 * posts a debug event on EventBus and then starts the maps app with FLAG_ACTIVITY_NEW_TASK. A
 * single destination becomes a google.navigation URI built from coordinates or an address. A route
 * of RoutePoints is reduced by buildNavigationUri to a destination plus at most 24 waypoints,
 * starting after the point nearest the device. createNavigationDialog offers the
 * single-destination actions as buttons for one stop. The methods read shared GlobalState fields
 * for the device position, stop lists, last payload and per-segment route points rather than
 * taking them as arguments.
 */
package app.net2;

import org.greenrobot.eventbus.EventBus;
import app.state.GlobalState;

import app.trip.Stop;

import app.analytics.CommandFactory;

import app.dialog.ButtonDialog;

import com.zalsalix.onedrv.onedrive.R;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; being abstract, it cannot be instantiated with new.
 */
public abstract class NavigationHelper {
    /**
     * Create a View containing a title and optional subtitle.
     * Used for dialog option buttons.
     */
    private static View createOptionView(Context context, String title, String subtitle) {
        LinearLayout layout = new LinearLayout(context);
        // The height wraps the content. subtitle must not be null; an empty one adds only the title
        // row.
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextColor(ResourceUtils.getColor(context, R.color.blue_50));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        label.setGravity(Gravity.CENTER);
        layout.addView(label);
        // The GPS option in createNavigationDialog passes an empty subtitle and so gets a single
        // centred title row.
        if (subtitle.length() != 0) {
            TextView desc = new TextView(context);
            desc.setText(subtitle);
            desc.setTextColor(ResourceUtils.getColor(context, R.color.blue_50));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            desc.setGravity(Gravity.CENTER);
            layout.addView(desc);
        }
        return layout;
    }

    /**
     * Build multi-waypoint navigation URI.
     */
    private static String buildNavigationUri(ArrayList<RoutePoint> point_list) {
        // Find the point nearest to the current position
        int start = 0;
        // Nearness is the squared difference in raw degrees from GlobalState.rawLatitude and
        // rawLongitude, which is enough to find a minimum, so no square root is taken. With an
        // empty list start stays 0 and the later get(point_list.size() - 1) throws
        // IndexOutOfBoundsException.
        double min_dist = Double.MAX_VALUE;
        for (int idx = 0; idx < point_list.size(); idx += 1) {
            LatLng position = ((RoutePoint) point_list.get(idx)).position;
            double dist =
                    Math.pow(position.latitude - GlobalState.rawLatitude, 2.0) +
                    Math.pow(position.longitude - GlobalState.rawLongitude, 2.0);
            // The strict comparison keeps the first index when two points are equally near.
            if (min_dist > dist) {
                min_dist = dist;
                start = idx;
            }
        }

        // Move past the nearest point unless it is the last one
        if (start != (point_list.size() - 1)) {
            // Example with six points (indices 0 to 5): if index 1 is nearest, start becomes 2 and
            // the filter loop below scans indices 3 and 4; if index 5 is nearest, start stays 5
            // and no waypoints are added.
            start += 1;
        }

        StringBuilder q_bd = new StringBuilder();
        q_bd.append("google.navigation:");
        // The destination is always the list's last point, formatted by %f to six decimal places,
        // so a one-point list navigates straight to that point.
        q_bd.append(String.format("q=%f,%f",
                point_list.get(point_list.size() - 1).position.latitude,
                point_list.get(point_list.size() - 1).position.longitude));
        q_bd.append("&mode=d");
        // The waypoints= key is appended even when no waypoint follows.
        q_bd.append("&").append("waypoints=");

        // Keep points more than 1000 m from the last kept one (or the current position), and all inside points.
        ArrayList<RoutePoint> _points = new ArrayList<RoutePoint>();
        {
            int end = point_list.size() - 1;
            int last = 0;
            // Only points strictly between start and the destination are candidates; the
            // destination itself is already in q.
            for (int idx = start + 1; idx < end; idx += 1) {
                double dist = 0;
                if (_points.size() == 0) {
                    // Until a point has been kept, distance is measured from the device position.
                    // Degree differences are scaled by the per-axis factors, and the squared
                    // result is compared with 1000000, the square of the 1000 named above, so no
                    // square root is needed.
                    dist =
                            Math.pow(110751.075273 * (GlobalState.rawLatitude -
                                    point_list.get(idx).position.latitude), 2.0) +
                            Math.pow(101751.561277 * (GlobalState.rawLongitude -
                                    point_list.get(idx).position.longitude), 2.0);
                } else {
                    // After the first keep, distance is measured from the last kept index, so last
                    // is always assigned before this branch reads it.
                    dist =
                            Math.pow(110751.075273 * (point_list.get(idx).position.latitude -
                                    point_list.get(last).position.latitude), 2.0) +
                            Math.pow(101751.561277 * (point_list.get(idx).position.longitude -
                                    point_list.get(last).position.longitude), 2.0);
                }
                // A point flagged inside is kept whatever its distance, and it becomes the
                // reference for the next distance check.
                if (dist > 1000000 || point_list.get(idx).inside) {
                    _points.add(point_list.get(idx));
                    last = idx;
                }
            }
        }

        // Max 24 waypoints.
        ArrayList<LatLng> waypoints = new ArrayList<LatLng>();
        // With more than 24 kept points, the list is sampled down to exactly 24 slots. First each
        // inside point goes to slot floor(idx * 24 / n), and a later inside point overwrites an
        // earlier one in the same slot. Then each empty slot i takes point floor(i * (n - 1) /
        // 23), which spreads from first to last. Example with n = 48: inside point 10 lands in
        // slot 5, and an empty slot 23 takes point 47, the last kept point.
        if (_points.size() > 24) {
            LatLng list[] = new LatLng[24];
            for (int idx = 0; idx < _points.size(); idx += 1) {
                if (_points.get(idx).inside) {
                    int pos = (int) Math.floor((double) (idx * 24) / (double) _points.size());
                    list[pos] = _points.get(idx).position;
                }
            }
            for (int idx = 0; idx < 24; idx += 1) {
                if (list[idx] == null) {
                    int pos = (int) Math.floor((double) (idx * (_points.size() - 1)) / 23.0);
                    list[idx] = _points.get(pos).position;
                }
            }
            waypoints.addAll(Arrays.asList(list));
        } else {
            // With 24 or fewer kept points, all are used in their original order.
            for (int idx  =0; idx < _points.size(); idx += 1) {
                waypoints.add(_points.get(idx).position);
            }
        }

        // Waypoints are joined with a pipe, giving for example waypoints=a,b|c,d, with each pair
        // written as latitude,longitude.
        for (int idx = 0; idx < waypoints.size(); idx++) {
            if (idx != 0) {
                q_bd.append("|");
            }
            q_bd.append(String.format("%f,%f",
                    waypoints.get(idx).latitude, waypoints.get(idx).longitude));
        }

        return q_bd.toString();
    }

    /**
     * Create a dialog with multiple navigation options for a specific stop.
     */
    public static Dialog createNavigationDialog(Context context, int stop_index) {
        ButtonDialog dlg = new ButtonDialog(context);
        dlg.setTitle("請選擇導航方式");
        dlg.hideMessage();
        dlg.setMode(ButtonDialog.Mode.MODE_VERTICAL);
        dlg.setCloseButtonVisible(true);

        // Create option views
        View option1 = createOptionView(context, "預設", "使用該地點預設方式進行導航");
        View option2 = createOptionView(context, "地點GPS導航", "");
        View option3 = createOptionView(context, "地址導航", "google可能解析錯誤");
        View option4 = createOptionView(context, "開啟Google Map", "需自行輸入地址");

        // Check if we have valid stop info
        ArrayList pointInfoList = GlobalState.notifyManager.getStops();
        // stop_index must be below the size of getStops(); otherwise the dialog falls back to
        // GlobalState.lastPayload below.
        if (pointInfoList != null && pointInfoList.size() > stop_index) {
            Stop stop = (Stop) GlobalState.notifyManager.getRoute().getStops().get(stop_index);

            // The lambdas capture this Stop, so each button acts on the stop that was read when
            // the dialog was built.
            dlg.addButton(option1, (dialog, view) -> navigateToStop(context, stop));
            dlg.addButton(option2, (dialog, view) -> navigateToLatLng(context, stop.toLatLng()));
            dlg.addButton(option3, (dialog, view) -> navigateToAddress(context, stop.getAddress()));
            dlg.addButton(option4, (dialog, view) -> copyAndOpenMap(context, stop.getAddress()));
        } else {
            // Fall back to the last payload if stop info is not available
            if (pointInfoList == null) {
                // A debug event records why the fallback was taken: either there is no list at
                // all, or it lists the addresses of the stops that were present.
                EventBus.getDefault().post(CommandFactory.buildDebugStr(
                        "dbg", "ggs", "TRIP_INFO", "point_info_list == null."));
            } else {
                JSONArray arr = new JSONArray();
                for (int idx = 0; idx < pointInfoList.size(); idx ++) {
                    arr.put(((Stop) pointInfoList.get(idx)).address);
                }
                EventBus.getDefault().post(CommandFactory.buildDebugStr(
                        "dbg", "ggs", "TRIP_INFO", "point_info_list\n" + arr));
            }

            // In the fallback, the text between the first { and the next } of the last payload
            // becomes the address; for example abc{X}d gives X. Without both braces the whole
            // payload is used. Only the default option is offered in this branch.
            String payload = GlobalState.lastPayload;
            int left = payload.indexOf("{");
            int right = payload.indexOf("}", left);
            if (left != -1 && right != -1) {
                String address = payload.substring(left + 1, right);
                dlg.addButton(option1, (dialog, view) -> navigateToAddress(context, address));
            } else {
                dlg.addButton(option1, (dialog, view) ->
                        navigateToAddress(context, GlobalState.lastPayload));
            }
        }

        return dlg.getDialog();
    }

    /**
     * Navigate to a specific LatLng position.
     */
    public static void navigateToLatLng(Context context, LatLng position) {
        // Coordinates are concatenated in Double's default string form rather than through %f, so
        // they are not rounded to six places.
        Uri uri = Uri.parse("google.navigation:q=" + position.latitude + "," +
                position.longitude + "&mode=d");
        launchMaps(context, uri);
    }

    /**
     * Navigate to an address string.
     */
    public static void navigateToAddress(Context context, String address) {
        // The address is concatenated into the URI as given, without encoding.
        Uri uri = Uri.parse("google.navigation:q=" + address + "&mode=d");
        launchMaps(context, uri);
    }

    /**
     * Navigate to the current stop in the order manager.
     */
    public static void navigateToCurrentStop(Context context) {
        // Reads the stop at stopList.currentIndex. gpsY is written first, in the latitude position
        // of q, and gpsX second.
        Stop stop = (Stop) GlobalState.stopList.stops
                .get(GlobalState.stopList.currentIndex);
        Uri uri;
        if (stop.isAddressNavi()) {
            uri = Uri.parse("google.navigation:q=" + stop.address + "&mode=d");
        } else {
            uri = Uri.parse("google.navigation:q=" + stop.gpsY + "," + stop.gpsX + "&mode=d");
        }
        launchMaps(context, uri);
    }

    /**
     * Navigate to a specific stop.
     */
    public static void navigateToStop(Context context, Stop stop) {
        Uri uri;
        // Makes the same address-or-coordinates choice as navigateToCurrentStop, but for a Stop
        // passed in; the default option of createNavigationDialog uses it.
        if (stop.isAddressNavi()) {
            uri = Uri.parse("google.navigation:q=" + stop.address + "&mode=d");
        } else {
            uri = Uri.parse("google.navigation:q=" + stop.gpsY +
                    "," + stop.gpsX + "&mode=d");
        }
        launchMaps(context, uri);
    }

    /**
     * Copy address to clipboard and open Google Maps.
     */
    public static void copyAndOpenMap(Context context, String address) {
        Uri mapUri = Uri.parse("geo:" + GlobalState.longitudeText + "," + GlobalState.latitudeText);

        // Copy to clipboard
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The address goes on the clipboard so it can be pasted into Maps, which opens at a geo:
        // location rather than at a search for the address.
        ClipData clip = ClipData.newPlainText("data", address);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "地址已複製", Toast.LENGTH_SHORT).show();

        // Open maps
        Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context. setPackage
        // limits the intent to Google Maps, so startActivity throws ActivityNotFoundException if
        // that app is absent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
    }

    /**
     * Navigate along the route segment before the current stop using multi-waypoint navigation.
     */
    public static void navigateToPreviousSegment(Context context) {
        // The points for the segment before the current stop come from GlobalState.alertMessages
        // at currentIndex - 1, so currentIndex must be at least 1. The element is cast to a
        // RoutePoint list without a check.
        Uri uri = Uri.parse(buildNavigationUri(
                (ArrayList<RoutePoint>) GlobalState.alertMessages.get(GlobalState.stopList.currentIndex - 1)));
        launchMaps(context, uri);
    }

    /**
     * Navigate along the given route points using multi-waypoint navigation.
     */
    public static void navigateToRoute(Context context, ArrayList<RoutePoint> point_list) {
        launchMaps(context, Uri.parse(buildNavigationUri(point_list)));
    }

    /**
     * Launch Google Maps with the given URI.
     */
    private static void launchMaps(Context context, Uri uri) {
        JSONObject json = new JSONObject();
        try {
            // Only a JSONException from put is swallowed, which leaves the debug JSON empty; the
            // navigation intent is still started.
            json.put("uri", uri.toString());
        } catch (JSONException e) {
            // Ignore
        }
        EventBus.getDefault().post(CommandFactory.buildDebugJson(
                "dbg", "ggs", "NAV_DBG", json,
                true, true));

        // Uses the same flag and package as copyAndOpenMap, so the same ActivityNotFoundException
        // applies when Google Maps is missing.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
    }

}
