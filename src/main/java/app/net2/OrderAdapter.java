/*
 * Shows ReserveItem orders as RecyclerView cards and runs server actions on them. Binding looks up
 * the item's Service2 group by svcId, then the Station at its station index. That station's first
 * three KeyEntry values become action buttons, while status, category and sub-category choose
 * colours and address handling. An action may first show a selection list or a confirmation;
 * submitRequest then posts JSON to the group's key URL on a shared thread pool and passes the
 * result to Callback.onComplete. Binding the last item asks once for more data through
 * Callback.onAction. setContext, setGroups and setCallback must be called before items are shown.
 */
package app.net2;

import app.binding.SummaryGridBinding;

import app.state.GlobalState;

import app.dialog.DialogUtils;

import app.dialog.SelectListDialog;

import app.service.KeyEntry;

import app.service.Service2;

import app.service.Station;

import reserve.ReserveItem;

import com.zalsalix.onedrv.onedrive.R;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.JsonCallback;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PostJsonTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    /**
     * One cached pool is shared by all adapters, so several submissions can run at once and idle
     * threads are reused.
     */
    private static final ExecutorService REQUEST_EXECUTOR = Executors.newCachedThreadPool();
    private Callback callback;
    private Context context;
    private ArrayList<Service2> groups;

    private ArrayList<ReserveItem> items;
    /**
     * Both category fields default to empty, so neither the bookCar address handling nor the time
     * colouring applies until setCategory and setSubCategory are called.
     */
    private String category = "";
    private String subCategory = "";
    /**
     * Set when the last item is bound and Callback.onAction fires. While it is true no further
     * load is requested, and setLoadRequested(false) re-arms it.
     */
    private boolean loadRequested = false;
    /**
     * When true, reaching the end of the list never triggers onAction.
     */
    private boolean loadDisabled = false;

    /**
     * onComplete gets the wrapped server response after an action, or an empty string if wrapping
     * failed. onAction gets the svcId and wid of the last bound item as a load-more request.
     */
    public interface Callback {
        void onComplete(String data);
        void onAction(String groupId, String orderId);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        SummaryGridBinding binding;

        ViewHolder(SummaryGridBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    // ========== Constructor ==========
    public OrderAdapter(ArrayList<ReserveItem> items) {
        this.items = items;
    }

    // ========== RecyclerView Adapter Methods ==========
    @Override
    public int getItemCount() {
        // items is only assigned in the constructor, so the count follows whatever changes the
        // owner makes to that same list.
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Inflation uses the context field, so setContext must be called first. Passing false
        // leaves attaching the view to RecyclerView.
        SummaryGridBinding binding = SummaryGridBinding.inflate(
                LayoutInflater.from(context),
                viewGroup,
                false
        );
        return new ViewHolder(binding);
    }

    // ========== Item Binding ==========
    /**
     * Bind item data to the view holder at the given position.
     * This displays the order information and sets up click listeners.
     */
    public void bindItem(ViewHolder holder, int position) {
        // Find the station for this item
        Station station = null;
        // Takes the first group whose svcId matches and uses the item's station index directly, so
        // an index outside that group's stations throws IndexOutOfBoundsException. No matching
        // group leaves station null.
        for (int i = 0; i < groups.size(); i++) {
            if (items.get(position).getSvcId().equals(groups.get(i).getSvcId())) {
                station = (Station) groups.get(i).getStations().get(items.get(position).getStationIndex());
                break;
            }
        }

        SummaryGridBinding binding = holder.binding;
        // Key i of the station is shown in the i-th of these labels.
        TextView[] actionTextViews = {
                binding.labelOne,
                binding.labelTwo,
                binding.labelThree
        };

        // Handle undefined station
        if (station == null) {
            // Texts, the address listener and visibilities are reset here because RecyclerView
            // reuses holders; without this, an earlier order's text or click action would remain
            // on screen.
            binding.labelSeven.setText("未定義");
            binding.labelNine.setText("");
            binding.labelTen.setText("");
            binding.labelFour.setText("");
            binding.labelFour.setOnClickListener(null);
            binding.labelSix.setVisibility(View.GONE);
            binding.labelEight.setVisibility(View.GONE);
            applyStatusColors(holder, 0);
            actionTextViews[0].setVisibility(View.GONE);
            actionTextViews[1].setVisibility(View.GONE);
            actionTextViews[2].setVisibility(View.GONE);
            return;
        }

        // Bind action buttons
        for (int i = 0; i < 3; i++) {
            // Keys past the third are not shown. A missing key passes null, which makes its label
            // invisible but keeps its space.
            if (i < station.getKeysList().size()) {
                bindAction(actionTextViews[i], (KeyEntry) station.getKeysList().get(i), items.get(position));
            } else {
                bindAction(actionTextViews[i], null, items.get(position));
            }
        }

        // Set order ID (last 5 characters)
        String orderId = items.get(position).getWid();
        // Only the last five characters are shown; for example wid ABC1234567 becomes 34567. An id
        // of five or fewer characters is shown whole.
        int length = orderId.length();
        if (length > 5) {
            orderId = orderId.substring(length - 5, length);
        }

        // Apply status-based styling
        int itemStatus = 0;
        // A status code that is null or not an integer raises an exception here, leaving status 0
        // and the default colours.
        try {
            itemStatus = Integer.valueOf(items.get(position).getStatusCode());
        } catch (Exception e) {
            // Keep default status
        }
        applyStatusColors(holder, itemStatus);

        // Set text fields
        binding.labelFive.setText((position + 1) + ".");
        binding.labelNine.setText(items.get(position).getHeadline());
        binding.labelNine.setTextColor(Color.parseColor("#FF0000"));
        binding.labelTen.setText("單 : " + orderId);
        binding.labelSeven.setText(items.get(position).getRemark());

        // Set address (shown differently for gpUncfm)
        if (category.equals("bookCar") && subCategory.equals("gpUncfm")) {
            binding.labelFour.setText(StringUtils.replaceDigits(items.get(position).getAddress()));
        } else {
            binding.labelFour.setText(items.get(position).getAddress());
        }
        binding.labelFour.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mk_address, 0, 0, 0);

        // Set pickup time and note
        binding.labelEight.setText(items.get(position).getPickupTime());
        String note = items.get(position).getNote();
        // getNote and getPickupTime must not return null; an empty string hides its row with GONE.
        if (!note.equals("")) {
            binding.labelSix.setVisibility(View.VISIBLE);
            binding.labelSix.setText(note);
        } else {
            binding.labelSix.setVisibility(View.GONE);
        }
        String pickupTime = items.get(position).getPickupTime();
        if (!pickupTime.equals("")) {
            binding.labelEight.setVisibility(View.VISIBLE);
            binding.labelEight.setText(pickupTime);
            // Only the bookCar confirmed and unconfirmed views colour the pickup time by how soon
            // it is; other views use the plain style below.
            if (category.equals("bookCar") && (subCategory.equals("gpUncfm") ||
                    subCategory.equals("gpCfm"))) {
                // Color coding based on time proximity
                binding.labelEight.setTextColor(Color.parseColor("#FFFFFF"));
                binding.labelEight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loading_blue_32, 0, 0, 0);
                String backgroundColor = "#7CD253"; // Default green

                try {
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // pickupTime must match yyyy-MM-dd HH:mm:ss in the device's default time zone;
                    // a ParseException is caught and the background stays green.
                    Date target = dateTimeFormat.parse(pickupTime);

                    Calendar targetCal = Calendar.getInstance();
                    targetCal.setTime(target);
                    long targetMillis = targetCal.getTimeInMillis();

                    // A pickup less than 30 minutes away is red, and so is one already past, since
                    // the difference is then negative. A later time on the same calendar day is
                    // orange, and any other day is green. Example at 10:00: 10:20 is red, 15:00 is
                    // orange, and the next day's 09:00 is green.
                    Calendar nowCal = Calendar.getInstance();
                    long nowMillis = nowCal.getTimeInMillis();

                    // Check if within 30 minutes (red)
                    if ((targetMillis - nowMillis) < 30 * 60 * 1000) {
                        backgroundColor = "#FF3B30"; // Red
                    }
                    // Check if same day (orange)
                    else if (dayFormat.format(targetCal.getTime()).equals(dayFormat.format(nowCal.getTime()))) {
                        backgroundColor = "#FF8D28"; // Orange
                    }
                    // Otherwise keep green

                } catch (Exception e) {
                    e.printStackTrace();
                }
                binding.labelEight.setBackgroundColor(Color.parseColor(backgroundColor));
            } else {
                // Plain style for other views
                binding.labelEight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.at_16, 0, 0, 0);
                binding.labelEight.setTextColor(ResourceUtils.getColor(context, R.color.black_800));
                // The fully transparent background removes any colour left on a reused holder from
                // a time-coded view.
                binding.labelEight.setBackgroundColor(Color.parseColor("#00000000"));
            }
        } else {
            binding.labelEight.setVisibility(View.GONE);
        }

        // Set click listener for address navigation
        if (!(category.equals("bookCar") && subCategory.equals("gpUncfm"))) {
            // In the bookCar/gpUncfm view the address gets no navigation listener, and its text
            // goes through StringUtils.replaceDigits instead of being shown as is.
            binding.labelFour.setOnClickListener(v -> navigateToAddress(position, v));
        }

        // Trigger load more when reaching the end
        if (position == items.size() - 1 && !loadRequested && !loadDisabled) {
            // Only the first bind of the last position requests more data, and only when neither
            // flag blocks it. callback must be set, or this throws NullPointerException.
            loadRequested = true;
            callback.onAction(items.get(position).getSvcId(), items.get(position).getWid());
        }
    }

    /**
     * Bind action to TextView based on KeyEntry configuration.
     */
    private void bindAction(TextView textView, KeyEntry keyEntry, ReserveItem item) {
        // A null key hides the label with INVISIBLE so the row keeps its layout, while an empty
        // name below uses GONE and frees the space. textView itself must not be null, since this
        // branch dereferences it.
        if (textView == null || keyEntry == null) {
            textView.setOnClickListener(null);
            textView.setVisibility(View.INVISIBLE);
            return;
        }

        String colorId = keyEntry.getColorId();
        String text = keyEntry.getName();

        if (text.equals("")) {
            textView.setOnClickListener(null);
            textView.setVisibility(View.GONE);
            return;
        }

        // Configure TextView
        textView.setVisibility(View.VISIBLE);
        textView.setGravity(Gravity.CENTER);

        // Apply styling based on color
        applyStyle(textView, colorId, text);

        // Set click listener
        textView.setOnClickListener(createClickListener(keyEntry, item));

        // Set padding and margins
        textView.setPadding(0, 5, 0, 5);
        // The parent must give the view LinearLayout.LayoutParams, or the cast throws
        // ClassCastException. Padding and margins are in raw pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.setMargins(5, 6, 15, 6);
    }

    /**
     * Apply color styling to TextView based on color ID.
     */
    void applyStyle(TextView textView, String colorId, String text) {
        // colorId must not be null, because switching on a null String throws
        // NullPointerException. An id outside 1 to 6 changes neither the background nor the text
        // colour, so a reused label keeps its earlier ones. Text and the 24sp size are always set.
        switch (colorId) {
            case "1":
                ViewBackgrounds.setStrokedBackground(textView, "#007AFF", 3, "#007AFF", 20);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "2":
                ViewBackgrounds.setStrokedBackground(textView, "#999999", 3, "#000000", 20);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "3":
                ViewBackgrounds.setStrokedBackground(textView, "#FFFFFF", 3, "#000000", 20);
                textView.setTextColor(Color.parseColor("#000000"));
                break;
            case "4":
                ViewBackgrounds.setStrokedBackground(textView, "#82D72D", 3, "#82D72D", 20);
                textView.setTextColor(Color.parseColor("#000000"));
                break;
            case "5":
                ViewBackgrounds.setStrokedBackground(textView, "#D2050B", 3, "#D2050B", 20);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "6":
                ViewBackgrounds.setStrokedBackground(textView, "#99D9EA", 3, "#99D9EA", 20);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                break;
        }

        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }

    /**
     * Apply status-based color scheme.
     */
    private void applyStatusColors(ViewHolder holder, int status) {
        // Statuses 1 to 5 get fixed background colours with black text. Any other value, including
        // the 0 used for undefined stations and unparsable codes, falls back to resource colours.
        switch (status) {
            case 1:
                holder.binding.container.setBackgroundColor(Color.parseColor("#73E68C"));
                holder.binding.labelSix.setTextColor(Color.parseColor("#000000"));
                holder.binding.labelTen.setTextColor(Color.parseColor("#000000"));
                break;
            case 2:
                holder.binding.container.setBackgroundColor(Color.parseColor("#E6E6FA"));
                holder.binding.labelSix.setTextColor(Color.parseColor("#000000"));
                holder.binding.labelTen.setTextColor(Color.parseColor("#000000"));
                break;
            case 3:
                holder.binding.container.setBackgroundColor(Color.parseColor("#CCFF00"));
                holder.binding.labelSix.setTextColor(Color.parseColor("#000000"));
                holder.binding.labelTen.setTextColor(Color.parseColor("#000000"));
                break;
            case 4:
                holder.binding.container.setBackgroundColor(Color.parseColor("#F5DEB3"));
                holder.binding.labelSix.setTextColor(Color.parseColor("#000000"));
                holder.binding.labelTen.setTextColor(Color.parseColor("#000000"));
                break;
            case 5:
                holder.binding.container.setBackgroundColor(Color.parseColor("#EEE8AA"));
                holder.binding.labelSix.setTextColor(Color.parseColor("#000000"));
                holder.binding.labelTen.setTextColor(Color.parseColor("#000000"));
                break;
            default:
                holder.binding.container.setBackgroundColor(ResourceUtils.getColor(context, R.color.gray_100));
                holder.binding.labelSix.setTextColor(ResourceUtils.getColor(context, R.color.black_800));
                holder.binding.labelTen.setTextColor(ResourceUtils.getColor(context, R.color.black_800));
        }
    }

    // ========== Event Listeners ==========
    /**
     * Create action listener for the action button.
     */
    private View.OnClickListener createClickListener(KeyEntry keyEntry, ReserveItem item) {
        // Checks run in order. A non-null menu always shows the selection list, even when a
        // confirmation text exists. Otherwise a non-empty confirmation text asks first, and
        // otherwise the action is sent at once. getCfmText must not be null when there is no menu.
        return v -> {
            if (keyEntry.getMenu() != null) {
                // Show dropdown selection
                buildConfirmDialog(keyEntry, item).show();
            } else if (!keyEntry.getCfmText().equals("")) {
                // Show confirmation dialog
                buildAlert(keyEntry, item).show();
            } else {
                // Submit directly
                submit(keyEntry, item);
            }
        };
    }

    private Dialog buildConfirmDialog(KeyEntry keyEntry, ReserveItem item) {
        SelectListDialog dlg = new SelectListDialog(context, keyEntry.getMenu());
        // Confirming the list sends the chosen text as the menu selection.
        dlg.setConfirmListener(() -> {
            confirmSelection(dlg, keyEntry, item);
        });
        return dlg.getDialog();
    }

    private androidx.appcompat.app.AlertDialog.Builder buildAlert(KeyEntry keyEntry, ReserveItem item) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("確認訊息");
        builder.setMessage(keyEntry.getCfmText());
        // The positive button sends the action with no menu selection, and the negative button
        // only dismisses.
        builder.setPositiveButton("確定", (dialog, which) -> {
            confirmAndSubmit(keyEntry, item, dialog, which);
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        return builder;
    }

    /**
     * Handle confirmation from selection list dialog.
     */
    private void confirmSelection(SelectListDialog dlg, KeyEntry keyEntry, ReserveItem item) {
        // An empty selected text sends no menu object, which is the same as a plain submit.
        String selectedItem = dlg.getSelectedText();
        submitRequest(keyEntry, item, selectedItem);
    }

    /**
     * Handle confirmation and submission.
     */
    private void confirmAndSubmit(KeyEntry keyEntry, ReserveItem item,
                                  DialogInterface dialog, int which) {
        submit(keyEntry, item);
    }

    /**
     * Submit without selection.
     */
    void submit(KeyEntry keyEntry, ReserveItem item) {
        submitRequest(keyEntry, item, "");
    }

    /**
     * Submit request to server.
     */
    void submitRequest(KeyEntry keyEntry, ReserveItem item, String menuReturnText) {
        // Find matching group
        int groupIndex;
        // Searches linearly for the group with the item's svcId. With no match, groupIndex ends at
        // groups.size() and groups.get below throws IndexOutOfBoundsException.
        for (groupIndex = 0; groupIndex < groups.size()
                && !groups.get(groupIndex).getSvcId().equals(item.getSvcId()); groupIndex++) {
        }

        // Build request JSON
        JSONObject data = new JSONObject();
        try {
            data.put("wid", item.getWid());
            data.put("svcId", item.getSvcId());
            data.put("mid", GlobalState.driverMid);
            data.put("updCmd", keyEntry.getUpdate());
            data.put("stGroup", keyEntry.getStGroup());
            data.put("view", keyEntry.getView());
            // The paging fields are fixed: list_cnt is 20 and last_wid is empty.
            data.put("list_cnt", "20");
            data.put("last_wid", "");
            // Coordinates come from the filtered or the raw fix, depending on
            // GlobalState.useFilteredLocation.
            data.put("lat", GlobalState.useFilteredLocation ?
                    GlobalState.filteredLatitude : GlobalState.rawLatitude);
            data.put("lng", GlobalState.useFilteredLocation ?
                    GlobalState.filteredLongitude : GlobalState.rawLongitude);
            data.put("chatroom", 1);

            // menu is added only for a non-empty selection, in the form {"Item_selected_str":
            // text}.
            if (menuReturnText.length() != 0) {
                JSONObject menu = new JSONObject();
                menu.put("Item_selected_str", menuReturnText);
                data.put("menu", menu);
            }
        } catch (JSONException | NullPointerException e) {
            // A failure while building the body is only logged, and the request is still sent with
            // the fields added before it.
            e.printStackTrace();
        }

        // Execute request
        new PostJsonTask(groups.get(groupIndex).getKeyUrl(), data, new JsonCallback() {
            @Override
            public void onResponse(Object responseString) {
                parseResponse((String) responseString);
            }

            public void parseResponse(String responseString) {
                // stGroup starts as the key's group and is replaced by the server's value on a
                // FAIL reply.
                String stGroup = keyEntry.getStGroup();
                Log.d("TAG", "獲取預約工單--執行完成");
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(responseString);
                    // OK and FAIL both reach onComplete; FAIL also shows status_msg in a dialog
                    // when it is non-empty. ERR, any other status, missing keys or unparsable JSON
                    // return without a callback.
                    if ("FAIL".equals(responseJson.getString("status"))) {
                        String failureMsg = responseJson.getString("status_msg");
                        stGroup = responseJson.getString("stGroup");
                        if (!failureMsg.equals("")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(failureMsg);
                            builder.setPositiveButton("知道了", (dialog, which) -> dialog.dismiss());
                            DialogUtils.setup(builder.create()).show();
                        }
                    } else if ("ERR".equals(responseJson.getString("status"))) {
                        return;
                    } else if ("OK".equals(responseJson.getString("status"))) {
                        // Success
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Call completion callback
                if (callback != null) {
                    // rtnData has the form {"view":..., "stGroup":..., "svcId":...,
                    // "json":{response}}. If building it fails, onComplete receives an empty
                    // string.
                    JSONStringer jsonStringer = new JSONStringer();
                    String rtnData = "";
                    try {
                        jsonStringer
                                .object()
                                .key("view").value(keyEntry.getView())
                                .key("stGroup").value(stGroup)
                                .key("svcId").value(item.getSvcId())
                                .key("json").value(new JSONObject(responseString))
                                .endObject();
                        rtnData = jsonStringer.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onComplete(rtnData);
                }
            }
        }).executeOnExecutor(REQUEST_EXECUTOR, new String[0]);
    }

    // ========== Navigation ==========
    /**
     * Navigate to the address in the order item.
     */
    private void navigateToAddress(int position, View v) {
        // position is the value captured when bindItem set the listener.
        NavigationHelper.navigateToAddress(context, items.get(position).getAddress());
    }

    // ========== Helper Methods ==========
    public boolean getLoadRequested() {
        // Lets the owner check whether an end-of-list request has fired and not yet been reset.
        return loadRequested;
    }

    // ========== Setters ==========
    public void setContext(Context context) {
        // Must be set before onCreateViewHolder, the colour lookups and the dialogs, since all of
        // them use this context.
        this.context = context;
    }

    public void setLoadDisabled(boolean loadDisabled) {
        // Set to true to stop bindItem from calling onAction at the end of the list.
        this.loadDisabled = loadDisabled;
    }

    public void setLoadRequested(boolean loadRequested) {
        // Setting it to false lets the next bind of the last item call onAction again.
        this.loadRequested = loadRequested;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setSubCategory(String subCategory) {
        // Together with setCategory, this selects the bookCar view variants handled in bindItem.
        this.subCategory = subCategory;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Must be set before binding or submitting, since both dereference groups; the list is stored,
     * not copied.
     */
    public void setGroups(ArrayList<Service2> groups) {
        this.groups = groups;
    }

}
