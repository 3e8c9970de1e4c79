/*
 * Shows a paged grid of command shortcuts for one service: three pages of twelve cells, which
 * cover sequence numbers 0 to 35. Each cell finds the ServiceStatus item whose seq equals
 * pageIndex*12 plus the cell index. The cell's command is chosen by comparing that item's buttons
 * with the current value in labels. When a cell is clicked, the command is uploaded to the task
 * manager, a message is sent and a sound is played, and then the fragment pops back. The grid is
 * built once with the view. Cell content is refilled on every resume and every page change. items,
 * serviceId and labels are saved with the instance state and restored when the fragment is
 * recreated through the no-argument constructor.
 */
package reserve;

import app.state.GlobalState;
import app.state.ServiceStatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.dialog2.CommandDialogs;
import app.net2.ViewBackgrounds;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutGridFragment extends Fragment {
    private final String TAG = ShortcutGridFragment.class.getSimpleName();
    private SharedPreferences prefs;
    private DphTaskManager taskManager;
    private JSONObject labels;
    /**
     * Holds ServiceStatus entries. Their seq values, not their list positions, decide which cell
     * shows them.
     */
    private ArrayList items = new ArrayList<ServiceStatus>();
    private String title;
    private String serviceId = "";
    private String lastCommand;

    Activity activity;
    private View rootView;
    private TextView cmdBackButton;
    private LinearLayout headerLayout;
    private LinearLayout gridLayout;
    private TextView titleView;

    /**
     * Twelve cells per page, placed three per row across four rows. Reused on every page.
     */
    private TextView[] cells = new TextView[12];
    /**
     * Five rows: four hold the cells and the last holds the previous button, the page label and
     * the next button.
     */
    LinearLayout[] rows;
    private TextView prevButton;
    private TextView nextButton;
    private TextView pageLabel;
    /**
     * Zero-based page number, kept between 0 and 2 by the page handlers.
     */
    private int pageIndex = 0;

    public ShortcutGridFragment(String title, String svcId, ArrayList buttons, JSONObject labels){
        items.addAll(buttons);
        this.title = title;
        serviceId = svcId;
        this.labels = labels;
    }

    public ShortcutGridFragment() {}

    private TextView createCell(){
        TextView btn = new TextView(activity);
        // Colours follow darkMode (night mode) at creation time and stay fixed until the grid is
        // rebuilt.
        ViewBackgrounds.applyBackgroundColor(activity, btn, GlobalState.darkMode ? "#262626" : "#EDEDED", 15);
        btn.setTextColor(Color.parseColor(GlobalState.darkMode ? "#3A82F6" : "#007AFF"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);

        btn.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 splits the row width equally among its children. Height
        // MATCH_PARENT fills the weighted row.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        blp.weight = 1;
        blp.setMargins(5, 5, 5, 5);
        btn.setLayoutParams(blp);
        btn.setGravity(Gravity.CENTER);
        return btn;
    }
    private void buildGrid(){
        gridLayout.removeAllViews();
        // Old cells are detached from the previous rows before new rows are made, so each view has
        // only one parent.
        clearRows();

        rows = new LinearLayout[5];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new LinearLayout(activity);
            // Height 0 with weight 1 gives all five rows the same height.
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            rlp.weight = 1;
            rows[i].setLayoutParams(rlp);
            gridLayout.addView(rows[i]);
        }


        for (int i = 0; i < 12; i++) {
            TextView btn = createCell();
            cells[i] = btn;
            // i / 3 maps cells 0-2 to row 0, 3-5 to row 1, 6-8 to row 2 and 9-11 to row 3.
            rows[i / 3].addView(btn);
        }


        prevButton = createCell();
        nextButton = createCell();
        pageLabel = new TextView(activity);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        plp.gravity = Gravity.CENTER;
        pageLabel.setLayoutParams(plp);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        pageLabel.setText((pageIndex + 1)+ " / 3");

        rows[4].addView(prevButton);
        rows[4].addView(pageLabel);
        rows[4].addView(nextButton);
    }

    private void clearRows() {
        // rows is null until the first buildGrid, so there is nothing to clear then.
        if (rows == null) return;
        for (int i = 0; i < rows.length; i++) {
            LinearLayout row = rows[i];
            if (row != null) {
                row.removeAllViews();
            }
        }
    }

    private void bindViews(){
        headerLayout = rootView.findViewById(R.id.shortcut_title_layout);
        gridLayout = rootView.findViewById(R.id.shortcut_grid);
        titleView = rootView.findViewById(R.id.cmd_title);
        cmdBackButton = rootView.findViewById(R.id.cmd_back_button);
    }
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitHost();
        }
    };
    private void exitHost(){
        if (activity != null) {
            ((MainActivity) activity).popBack();
        }
    }
    private void onNextPage(View v){
        pageIndex++;
        // Clamped at the last page: from page 2 the increment gives 3, which is set back to 2.
        if (pageIndex > 2) pageIndex = 2;
        pageLabel.setText((pageIndex + 1) + " / 3");
        fillCells();
        updatePageButtons();
    }
    private void onPrevPage(View v){
        pageIndex--;
        if (pageIndex < 0) pageIndex = 0;
        pageLabel.setText((pageIndex + 1) + " / 3");
        fillCells();
        updatePageButtons();

    }
    private void onCommandPicked(String cmdStr, String cmdName, View v){
        // Runs in this order: upload the command, send a message naming the button, play the
        // sound, then leave the screen.
        taskManager.uploadGgsStr(serviceId, cmdStr, true);
        taskManager.sendMessage(serviceId, "按『" + cmdName + "』");
        taskManager.playSound("beep_5_20", 1);
        exitHost();
    }

    public static ShortcutGridFragment newInstance(String title, String svcId, ArrayList buttons, JSONObject labels){
        return new ShortcutGridFragment(title, svcId, buttons, labels);
    }
    private void updatePageButtons(){
        prevButton.setText("上一頁");
        prevButton.setAlpha(1.0f);
        prevButton.setEnabled(true);
        nextButton.setText("下一頁");
        nextButton.setAlpha(1.0f);
        nextButton.setEnabled(true);
        // Both buttons are enabled first, then only the end that is reached is disabled. With
        // three pages, prev and next are never disabled together.
        if (pageIndex == 0){
            prevButton.setAlpha(0.2f);
            prevButton.setEnabled(false);
        }else if ((pageIndex + 1) == 3){
            nextButton.setAlpha(0.2f);
            nextButton.setEnabled(false);
        }
        // Click listeners are set again on each call. Replacing a listener leaves one handler per
        // button.
        nextButton.setOnClickListener(b -> onNextPage(b));
        prevButton.setOnClickListener(b -> onPrevPage(b));
    }
    private void bindCustomCommand(TextView btn){
        prefs = activity.getSharedPreferences("POST", Context.MODE_PRIVATE);
        lastCommand = prefs.getString("function_custom_cmd", "TIA_CAR/park/mid");
        btn.setText(lastCommand);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again when the cell is clicked, so a command saved after
                // the cell was bound is still the one sent.
                String msg = prefs.getString("function_custom_cmd", "TIA_CAR/park/mid");
                taskManager.uploadGgsStr(serviceId, msg,true);
                taskManager.sendMessage(serviceId, "按『" + msg + "』");
                taskManager.playSound("beep_5_20", 1);
                exitHost();
            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CommandDialogs.createCustomCommandDialog(activity, taskManager, btn).show();
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });
    }
    private void fillCells(){
        for (int i = 0; i < 12; i++) {
            // The global sequence number of this cell. For example, page 1, cell 11 gives 1*12+11
            // = 23.
            int seq = pageIndex * 12 + i;
            ServiceStatus item = null;
            for (int j = 0; j < items.size(); j++) {
                // A linear search that takes the first item with this seq. Items whose seq is
                // outside 0-35 never appear.
                if (((ServiceStatus) items.get(j)).getSeq() == seq) {
                    item = ((ServiceStatus) items.get(j));
                    break;
                }
            }
            // slot 23 holds the user-defined command when carpool is on
            if (seq == 23 && GlobalState.isCarpool()) {
                bindCustomCommand(cells[i]);
                cells[i].setVisibility(TextView.VISIBLE);
                continue;
            }
            // Clears a long-press handler that an earlier page may have left when this cell held
            // the custom command.
            cells[i].setOnLongClickListener(null);
            if (item == null) {
                cells[i].setVisibility(TextView.INVISIBLE);
            }else {
                String groupKey = item.getStatusKey();
                String groupValue = labels.optString(item.getStatusKey(), "");
                String cmdStr = "", cmdName = "";
                ArrayList buttons = item.getButtons();
                // An empty status key means the first button is always used. A non-empty key
                // selects the button whose value equals labels[statusKey].
                if ("".equals(groupKey)) {
                    if (item.getButtons().size() > 0) {
                        cmdStr = ((ServiceStatus.ControlButton) item.getButtons().get(0)).getCmdStr();
                        cmdName = ((ServiceStatus.ControlButton) item.getButtons().get(0)).getKey();
                        cells[i].setVisibility(TextView.VISIBLE);
                    }else{
                        cells[i].setVisibility(TextView.INVISIBLE);
                    }
                }else {
                    cells[i].setVisibility(TextView.INVISIBLE);
                    // The loop does not break, so when several buttons match, the last one wins.
                    // If none matches, the cell stays invisible and its text is "".
                    for (int j = 0; j < buttons.size(); j++) {
                        if (groupValue.equals(((ServiceStatus.ControlButton) item.getButtons().get(j)).getValue())) {
                            cmdStr = ((ServiceStatus.ControlButton) item.getButtons().get(j)).getCmdStr();
                            cmdName = ((ServiceStatus.ControlButton) item.getButtons().get(j)).getKey();
                            cells[i].setVisibility(TextView.VISIBLE);
                        }
                    }
                }
                cells[i].setText(cmdName);
                String pickedCommand = cmdStr;
                String pickedName = cmdName;
                // Copies into effectively final locals so the lambda captures this cell's command
                // and name.
                cells[i].setOnClickListener(b -> onCommandPicked(pickedCommand, pickedName, b));
            }
        }
    }
    private void applyTheme(){
        headerLayout.setBackgroundColor(Color.parseColor(GlobalState.darkMode ? "#000000" : "#FFFFFF"));
        titleView.setText(title);
        // The back icon also depends on darkMode: ic_cmd_back_icon in dark mode and the white
        // variant otherwise.
        cmdBackButton.setCompoundDrawablesWithIntrinsicBounds(
                GlobalState.darkMode ? R.drawable.ic_cmd_back_icon : R.drawable.ic_cmd_back_icon_white,
                0, 0, 0);
    }
    private void bindListeners(){
        cmdBackButton.setOnClickListener(backClickListener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG,"HOME FRAGMENT CREATED");
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "CREATED VIEW");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_shortcut_grid, container, false);
            // Fetched before buildGrid so the task manager is set when the grid is first built.
            // onStart fetches it again on each start.
            taskManager = ((MainActivity) activity).getTaskManager();
            bindViews();
            applyTheme();
            bindListeners();
            buildGrid();
        }
        return rootView;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears any ride listener on the task manager before the activity reference is dropped.
        if (taskManager != null) taskManager.setRideListener(null);
        activity = null;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on every resume, so changes in labels or in carpool state show up when the
        // screen returns.
        fillCells();
        updatePageButtons();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onViewStateRestored can rebuild the data when the fragment comes back
        // through the no-argument constructor.
        outState.putSerializable("list", items);
        outState.putString("svcId", serviceId);
        if (labels != null) outState.putString("labels", labels.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        taskManager = ((MainActivity) activity).getTaskManager();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // An empty serviceId marks a fragment recreated without constructor data. This callback
        // runs before onStart and onResume, so the data is restored before fillCells uses it.
        if (savedInstanceState != null && serviceId.equals("")) {
            ArrayList<ServiceStatus> psList = (ArrayList) savedInstanceState.getSerializable("list");
            String svcId = savedInstanceState.getString("svcId");
            items.addAll(psList);
            serviceId = svcId;
            String lbl = savedInstanceState.getString("labels");
            if (lbl != null) {
                try {
                    labels = new JSONObject(lbl);
                } catch (JSONException e) {
                    // On a parse failure labels keeps its prior value; after the no-argument
                    // constructor that is null.
                    Log.e(TAG, "labels restore failed", e);
                }
            }
        }
    }

}
