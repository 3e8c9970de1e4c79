/*
 * Lets the user pick or type a coordinate and apply it as the app's simulated position, with a
 * list of named saved locations kept as one JSON string under the "data" key of the fake GPS
 * preferences. refreshButtons reads that string, seeding defaults if it is empty, and rebuilds
 * both the in-memory list and one button per entry. Add, delete, reset and import each write the
 * preference first and then call refreshButtons, so the stored string is what the screen shows.
 * Tapping a button copies its coordinate into the input. The toolbar action parses the input into
 * GlobalState, stores it, posts an event and navigates back.
 */
package reserve;

import app.binding.FragmentFakeGpsBinding;
import app.dialog.ButtonDialog;
import event.AppEvent;
import app.state.GlobalState;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FakeGpsFragment extends Fragment {
    /**
     * Set by casting the attaching context, so this fragment must be hosted by MainActivity or
     * onAttach throws ClassCastException.
     */
    private MainActivity activity;
    private FragmentFakeGpsBinding binding;
    /**
     * In-memory mirror of the stored list. refreshButtons replaces it from preferences; delete and
     * reset edit it directly before writing it back.
     */
    private final ArrayList<SavedLocation> locations = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentFakeGpsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefills the input with the currently applied coordinate in latitude,longitude order, so
        // pressing the action without editing re-applies the same values.
        binding.coordinateInput.setText(GlobalState.filteredLatitude + "," + GlobalState.filteredLongitude);
        setupActionBar();

        refreshButtons();

        binding.addButton.setOnClickListener(this::showAddDialog);

        binding.resetButton.setOnClickListener(this::resetLocations);

        binding.importButton.setOnClickListener(this::importFromClipboard);

        binding.exportButton.setOnClickListener(this::exportToClipboard);
    }

    private Button createLocationButton(SavedLocation location) {
        Button button = new Button(getContext());
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Label is the name followed by the coordinate in parentheses, for example
        // "Station(25.045551,121.515051)".
        button.setText(location.name + "(" + location.latLng.latitude + "," + location.latLng.longitude + ")");

        // Each lambda captures its own entry, so a tap or long press acts on exactly the location
        // the button was built for.
        button.setOnClickListener(v -> onLocationClick(location, v));

        button.setOnLongClickListener(v -> onLocationLongClick(location, v));
        return button;
    }

    /**
     * Serializes the in-memory list, not the preference, as an array of [name, latitude,
     * longitude] arrays.
     */
    private JSONArray toJsonArray() {
        JSONArray arr = new JSONArray();
        for (int x = 0; x < locations.size(); x += 1) arr.put(locations.get(x).toJson());
        return arr;
    }

    private void refreshButtons() {
        // Defaults are seeded only when the key is missing or holds an empty string; a stored "[]"
        // is not empty, so an emptied list stays empty.
        String dataStr = PrefsHelper.readString(activity, PrefsHelper.fakeGpsPrefs, "data", "");

        if (dataStr.isEmpty()) {
            //Default Location data
            loadDefaultLocations();
            // The seeded defaults are written back at once, so later reads and addLocation find a
            // real array rather than the missing key.
            dataStr = toJsonArray().toString();
            PrefsHelper.writeString(activity, PrefsHelper.fakeGpsPrefs, "data", dataStr);
        }

        locations.clear();
        // If the stored text is not valid JSON, parseLocations returns what it parsed before the
        // failure, possibly nothing, and the screen shows only those entries.
        locations.addAll(parseLocations(dataStr));

        // All old buttons are removed before rebuilding, so repeated refreshes never duplicate
        // rows.
        binding.locationContainer.removeAllViews();

        for (int x = 0; x < locations.size(); x += 1) {
            Button button = createLocationButton(locations.get(x));
            binding.locationContainer.addView(button);
        }
    }

    /**
     * Replaces the in-memory list with the built-in set without touching preferences; callers
     * persist it themselves.
     */
    private void loadDefaultLocations() {
        locations.clear();
        try {
            // The constructor takes longitude before latitude, so 121.x is the longitude and 23.x
            // the latitude here.
            locations.add(new SavedLocation("台東長濱", 121.455842, 23.317641));
            locations.add(new SavedLocation("新竹預備", 121.04384, 24.80426));
            locations.add(new SavedLocation("台南預備", 120.286207, 22.929232));
            locations.add(new SavedLocation("宜蘭內大溪", 121.89311, 24.94085));
            locations.add(new SavedLocation("雲海國小", 121.636631, 24.952855));
            locations.add(new SavedLocation("測試高鐵", 121.575915, 25.066756));
            locations.add(new SavedLocation("龜島", 121.95313, 24.841688));
            locations.add(new SavedLocation("台東長濱2", 121.45204, 23.31514));
            locations.add(new SavedLocation("台東長濱3", 121.45295, 23.31573));
            locations.add(new SavedLocation("台東長濱4", 121.45376, 23.31624));
            locations.add(new SavedLocation("台東長濱5", 121.45676, 23.31724));
            locations.add(new SavedLocation("桃園機場", 121.236748, 25.080841));
            locations.add(new SavedLocation("豹子廚", 121.75984, 24.959461));
            locations.add(new SavedLocation("至善路", 121.59577, 25.136776));
            locations.add(new SavedLocation("台北車站", 121.515051, 25.045551));
            locations.add(new SavedLocation("石梯坪", 121.508019, 23.483058));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLocationClick(SavedLocation location, View v) {
        // Only fills the input; nothing is applied until the toolbar action is pressed.
        binding.coordinateInput.setText(location.latLng.latitude + "," + location.latLng.longitude);
    }

    private boolean onLocationLongClick(SavedLocation location, View v) {
        // Removal uses SavedLocation.equals, so it removes the first entry whose name and exact
        // coordinates match; an identical duplicate stays.
        locations.remove(location);
        String dataStr = toJsonArray().toString();
        PrefsHelper.writeString(activity, PrefsHelper.fakeGpsPrefs, "data", dataStr);
        // The fresh write makes refreshButtons reload the same list it just saved and redraw
        // without the removed row.
        refreshButtons();
        return true;
    }

    interface OnLocationAddedListener {
        void onLocationAdded(SavedLocation location);
    }

    /**
     * Appends to the stored string rather than the in-memory list, then refreshes so both agree
     * again.
     */
    private void addLocation(SavedLocation location) {
        try {
            // Falls back to "[]" when the key is missing; invalid stored JSON throws here and the
            // new location is dropped, with only a stack trace printed.
            JSONArray arr = new JSONArray(PrefsHelper.readString(activity, PrefsHelper.fakeGpsPrefs, "data", "[]"));

            arr.put(location.toJson());

            PrefsHelper.writeString(activity, PrefsHelper.fakeGpsPrefs, "data", arr.toString());
            refreshButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAddDialog(View view) {
        // The dialog calls addLocation only after both numbers parse.
        AddLocationDialog dialog = new AddLocationDialog(activity, this::addLocation);
        dialog.getDialog().show();
    }

    private void resetLocations(View view) {
        // Overwrites any edits with the built-in list and persists it before redrawing.
        loadDefaultLocations();
        String dataStr = toJsonArray().toString();
        PrefsHelper.writeString(activity, PrefsHelper.fakeGpsPrefs, "data", dataStr);
        refreshButtons();
    }

    private void importFromClipboard(View view) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                // A clip without text parses as "null" and is rejected as a format error
                ArrayList<SavedLocation> list = parseLocations(String.valueOf(item.getText()));
                // An empty result covers both unparsable text and a valid but empty array, so
                // importing "[]" is also refused.
                if (list.isEmpty()) {
                    Toast.makeText(activity, "格式錯誤", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The raw clipboard text is stored, not a re-serialized copy, so refreshButtons
                // parses it again on the next line.
                PrefsHelper.writeString(activity, PrefsHelper.fakeGpsPrefs, "data", item.getText().toString());
                refreshButtons();
            }
        } else {
            // Shown when the clipboard is empty, to tell the user that import reads from the
            // clipboard.
            Toast.makeText(activity, "匯入資訊由剪貼簿取得", Toast.LENGTH_SHORT).show();
        }
    }

    private void exportToClipboard(View view) {
        // Exports the in-memory list, which matches the preference as of the last refresh.
        String dataStr = toJsonArray().toString();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", dataStr);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, "已複製資訊", Toast.LENGTH_SHORT).show();
    }

    private void closeActivity(View v) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.goBack();
    }

    private void applyFakeLocation(View v) {
        // Expects exactly "latitude,longitude". "25.04,121.51" gives two parts, while "25.04" or
        // "1,2,3" fails the length check below.
        String[] lngStr = binding.coordinateInput.getText().toString().split(",");
        if (lngStr.length != 2) {
            binding.errorText.setVisibility(View.VISIBLE);
            return;
        }

        try {
            // Double.parseDouble trims surrounding whitespace, so "25.04, 121.51" still parses.
            double lat = Double.parseDouble(lngStr[0]);
            double lon = Double.parseDouble(lngStr[1]);
            // Both values are parsed before either is assigned, so a bad longitude leaves the
            // previous coordinate untouched.
            GlobalState.filteredLatitude = lat;
            GlobalState.filteredLongitude = lon;
        } catch (NumberFormatException e) {
            binding.errorText.setVisibility(View.VISIBLE);
            return;
        }

        // Persisted as strings under FAKE_LAT and FAKE_LON in a different preference file from the
        // saved list.
        PrefsHelper.writeString(getActivity(), PrefsHelper.dphVarsPrefs, "FAKE_LAT", String.valueOf(GlobalState.filteredLatitude));
        PrefsHelper.writeString(getActivity(), PrefsHelper.dphVarsPrefs, "FAKE_LON", String.valueOf(GlobalState.filteredLongitude));
        Toast.makeText(getContext(), "Gps fake to: " + GlobalState.filteredLatitude + "," + GlobalState.filteredLongitude, Toast.LENGTH_SHORT).show();
        // Subscribers of the default EventBus are told the fake location changed; the 1 travels
        // with the event name.
        EventBus.getDefault().post(new AppEvent("SET_GPS_FAKE_LOCATION", 1));

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.goBack();
    }

    /**
     * Each element must itself be an array of name, latitude and longitude. The first bad element
     * stops the loop, keeping the entries already added.
     */
    private ArrayList<SavedLocation> parseLocations(String dataStr) {
        ArrayList<SavedLocation> locations = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(dataStr);
            for (int x = 0; x < arr.length(); x += 1) {
                locations.add(new SavedLocation(arr.getJSONArray(x)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locations;
    }

    /**
     * The back button leaves without applying; only the action button applies the typed
     * coordinate.
     */
    private void setupActionBar() {
        binding.toolbar.titleText.setText("設定測試定位點");
        binding.toolbar.backButton.setOnClickListener(this::closeActivity);
        binding.toolbar.actionButton.setText("完成");
        binding.toolbar.actionButton.setVisibility(View.VISIBLE);
        binding.toolbar.actionButton.setOnClickListener(this::applyFakeLocation);
    }

    /**
     * One named coordinate. Its JSON form is [name, latitude, longitude], while its numeric
     * constructor takes longitude first.
     */
    public static class SavedLocation {
        private final String name;
        private final LatLng latLng;

        /**
         * Argument order is longitude then latitude, the reverse of the stored JSON and of LatLng.
         */
        public SavedLocation(String name, double lng, double lat) {
            this.name = name;
            this.latLng = new LatLng(lat, lng);
        }

        /**
         * Reads latitude from index 1 and longitude from index 2, matching toJson, so a round trip
         * keeps both values.
         */
        public SavedLocation(JSONArray json) throws JSONException {
            this.name = json.getString(0);
            double lat = json.getDouble(1);
            double lng = json.getDouble(2);
            this.latLng = new LatLng(lat, lng);
        }

        public JSONArray toJson() {
            JSONArray jsonArr = new JSONArray();
            try {
                jsonArr.put(name);
                jsonArr.put(latLng.latitude);
                jsonArr.put(latLng.longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArr;
        }

        @Override
        public boolean equals(Object object) {
            // Equality needs the same name and exactly equal doubles, so 25.0 and 25.000001 count
            // as different entries.
            if (!(object instanceof SavedLocation)) return false;
            SavedLocation location = (SavedLocation) object;
            return location.name.equals(name) && location.latLng.latitude == latLng.latitude && location.latLng.longitude == latLng.longitude;
        }
    }

    /**
     * Collects a name and two numbers and hands the new location to the listener; the dialog stays
     * open until the input parses.
     */
    static class AddLocationDialog extends ButtonDialog {
        private CornerEditText addressInput, latInput, lngInput;
        private final Context context;

        public AddLocationDialog(@NonNull Context context, OnLocationAddedListener listener) {
            super(context);
            this.context = context;
            setTitle("輸入參數");
            setCloseButtonVisible(true);
            setLogoVisible(false);

            buildLayout();
            // Tapping outside does not close the dialog.
            setCancelable(false);
            TextView action = getActionButton();
            action.setText("新增");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(v -> onConfirm(listener, context, v));
        }

        private void buildLayout() {
            addressInput = createInput("輸入地點");
            latInput = createInput("輸入緯度");
            lngInput = createInput("輸入經度");

            // The signed flag is not set, so this number keyboard offers only non-negative
            // decimals.
            latInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            lngInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(addressInput);
            linearLayout.addView(latInput);
            linearLayout.addView(lngInput);
            addContent(linearLayout);
        }

        private CornerEditText createInput(String hint) {
            CornerEditText input = new CornerEditText(context);
            input.setHint(hint);
            input.setStrokeColor(ResourceUtils.getColor(context, R.color.lightBlue));
            input.setTextColor(ResourceUtils.getColor(context, R.color.lightBlue));
            input.setCornerRadius(10);
            input.setStrokeWidth(3);
            input.setPadding(15, 15, 15, 15);
            // Margins and padding here are raw pixel values.
            LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 5);
            input.setLayoutParams(params);
            return input;
        }

        private void onConfirm(OnLocationAddedListener listener, Context context, View view) {
            try {
                String address = addressInput.getText().toString();
                double lat = Double.parseDouble(latInput.getText().toString());
                double lng = Double.parseDouble(lngInput.getText().toString());
                // Latitude and longitude are passed swapped on purpose to match the constructor's
                // longitude-first order.
                SavedLocation savedLocation = new SavedLocation(address, lng, lat);
                listener.onLocationAdded(savedLocation);
                // Dismissed only after the listener has stored the location; a parse failure,
                // including an empty field, skips both and shows a toast.
                getDialog().dismiss();
            } catch (Exception e) {
                Toast.makeText(context, "新增失敗，請確認參數", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
