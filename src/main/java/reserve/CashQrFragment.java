/*
 * Shows a three-column grid of payment items with a back button and a pay button, then reports
 * payment outcomes in dialogs. onCreate reads the fragment arguments. onCreateView then builds the
 * item list once, either from the ids in qrList looked up in GlobalState.connectionManager or,
 * when that list is empty, from connectionManager.buildItemList(). The fragment is the task
 * manager's alert listener only between onStart and onStop. Alerts come back through onAlert.
 * Results of launched activities arrive in onActivityResult, where the request code picks one of
 * two result formats.
 */
package reserve;

import app.state.GlobalState;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import app.analytics.CommandFactory;
import app.dialog.MessageDialogs;
import app.pay.model.ItemBase;
import app.net2.HintSheet;
import app.net2.ResourceUtils;
import app.payment.PaymentListAdapter;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import model.ApiResponse;

import result.ResultParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CashQrFragment extends BaseJsonFragment implements DphTaskManager.AlertListener {

    /**
     * Given to the adapter as the amount. It stays "" when the arguments carry no "cash" entry.
     */
    private String cashAmount = "";
    private MainActivity activity;
    private View rootView;
    private LinearLayout contentLayout;
    private TextView backButton;
    private TextView titleText;
    private TextView payButton;

    private PaymentListAdapter qrAdapter;
    private HintSheet qrGrid;

    private DphTaskManager taskManager;
    /**
     * The false default applies only when there are no arguments at all. Arguments from
     * newInstance lack "showTitle", so onCreate reads the default true.
     */
    private boolean showTitle = false;
    private boolean popToRoot = false;
    private CashQrFragment thisFragment;

    /**
     * Holds item ids as JSON strings. An empty array means every item from connectionManager is
     * shown.
     */
    private JSONArray qrList = new JSONArray();

    private View.OnClickListener backClickListener = v -> onBackClick(v);

    private void onBackClick(View v) {
        // While duty is on and listVersion is 0, back always returns to the root and the popToRoot
        // flag is ignored.
        if (GlobalState.isDutyOn() && GlobalState.listVersion == 0){
            activity.popToRoot();
        }else {
            if (popToRoot){
                activity.popToRoot();
            }else{
                activity.popBack();
            }
        }
    }

    private void onPayClick(View v){
        // The activity pops to the root before the status command is sent and before the dispatch
        // thread starts.
        activity.popToRoot();
        if (GlobalState.isOrderStageBusy()){
            // Only when the order stage is busy does it send this status command and reset
            // verifyStatus to 0.
            taskManager.sendStatusCmd("METER", "8");
            GlobalState.verifyStatus = 0;
        }
        taskManager.startDispatchThread(false);

    }

    private void dismissScreen(){
        activity.popToRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public static CashQrFragment newInstance(boolean popToRoot) {
        CashQrFragment fragment = new CashQrFragment();
        Bundle args = new Bundle();
        args.putBoolean("popToRoot", popToRoot);
        fragment.setArguments(args);
        return fragment;
    }

    public CashQrFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This works because onAttach has already set activity; the framework calls onAttach
        // before onCreate.
        taskManager = activity.getTaskManager();
        thisFragment = this;

        Bundle args = getArguments();
        if (args != null) {
            cashAmount = args.getString("cash", "");
            popToRoot = args.getBoolean("popToRoot", false);
            showTitle = args.getBoolean("showTitle", true);
            try {
                // If the stored string fails to parse, the trace is printed and qrList stays an
                // empty array, so the full item list is shown.
                qrList = new JSONArray(args.getString("qrList", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sets the span size for the three-column grid. For items [title, a, b, c, d] the rows are:
     * the title alone, then a b c, then d.
     */
    private int spanFor(int index, ArrayList<ItemBase> items) {
        // title items span all three columns
        return items.get(index).itemType.equals("title") ? 3 : 1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is cached, so a fragment that returns from the back stack reuses the same views
        // and does not rebuild the grid.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cash_qr, container, false);

            contentLayout = rootView.findViewById(R.id.content_layout);

            LinearLayout titleLayout = rootView.findViewById(R.id.title_layout);
            titleLayout.setVisibility(showTitle ? View.VISIBLE : View.GONE);

            backButton = rootView.findViewById(R.id.back_button);
            backButton.setOnClickListener(backClickListener);

            titleText = rootView.findViewById(R.id.service_title);

            payButton = rootView.findViewById(R.id.pay_button);
            payButton.setOnClickListener(v -> onPayClick(v));

            ArrayList<ItemBase> items = new ArrayList<>();

            if (qrList.length() != 0) {
                for (int i = 0; i < qrList.length(); i++) {
                    try {
                        String id = qrList.getString(i);
                        // Ids that connectionManager cannot resolve are skipped, so the grid can
                        // hold fewer items than qrList.
                        if (GlobalState.connectionManager.getItem(id) != null) {
                            items.add(GlobalState.connectionManager.getItem(id));
                        }
                    } catch (JSONException e) {
                        // A JSONException while reading an entry is rethrown unchecked instead of
                        // being skipped.
                        throw new RuntimeException(e);
                    }
                }
            } else {
                items.addAll(GlobalState.connectionManager.buildItemList());
            }

            GridLayoutManager mGL = new GridLayoutManager(activity, 3);
            mGL.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return spanFor(position, items);
                }
            });

            qrAdapter = new PaymentListAdapter(this, items) {
            };
            qrAdapter.setAmount(cashAmount);

            qrGrid = new HintSheet(getActivity(), mGL);
            qrGrid.setHintAdapter(qrAdapter);
            contentLayout.addView(qrGrid.getView());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here and fetched again in onStart. A code path that runs between this call and
        // the next onStart sees null.
        taskManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title colour and back icon are reapplied on every resume, not only when the view is
        // first built.
        titleText.setTextColor(ResourceUtils.getColor(activity, R.color.HintTextColor));
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cmd_back_icon, 0, 0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped when taskManager is null. It is assigned in onCreate, cleared in onDestroyView
        // and fetched again here when missing.
        if (taskManager == null) taskManager = activity.getTaskManager();
        if (taskManager != null) taskManager.setAlertListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (taskManager != null) taskManager.setAlertListener(null);
    }

    @Override
    public void onAlert(String code, String message, boolean speaks) {
        // runOnUiThread lets this listener be called from any thread while the dialog is still
        // built on the UI thread.
        activity.runOnUiThread(() -> showPaymentResult(code, message));
    }

    private void showPaymentResult(String code, String message) {
        // Only code "1" counts as success, and only the success dialog carries an action, which
        // returns to the root. Every other code shows a plain failure dialog.
        if (code.equals("1")) {
            MessageDialogs.showMessageWithAction(
                    activity,
                    "收款成功",
                    message,
                    () -> dismissScreen()
            ).show();
        } else {
            MessageDialogs.showMessage(activity, "收款失敗", message).show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 results are decoded by ResultParser. A success is shown with an empty title,
        // and a failure under an error title.
        if (requestCode == 100) {
            ApiResponse response = ResultParser.parse(data);
            if (response.isSuccess()) {
                MessageDialogs.showMessage(requireContext(), "", response.getMessage()).show();
            } else {
                MessageDialogs.showMessage(requireContext(), "錯誤訊息", response.getMessage()).show();
            }
        } else if (requestCode == 101 || requestCode == 102 || requestCode == 103){
            String message = "交易失敗！";
            if (data != null) {
                // A missing "state" extra defaults to 1, so it is treated as a failure. Only state
                // 0 posts the success event on EventBus and shows no dialog.
                int state = data.getIntExtra("state", 1);
                String msg = data.getStringExtra("msg");
                data.getIntExtra("amount", -1);
                if (state == 0) {
                    EventBus.getDefault().post(CommandFactory.buildBh5State(true, msg));
                } else {
                    // Falls back to the generic failure text when the result carries no "msg".
                    MessageDialogs.showMessage(requireContext(), "錯誤訊息", msg != null ? msg : message).show();
                }
            } else {
                MessageDialogs.showMessage(requireContext(), "錯誤訊息", "交易失敗！").show();
            }
        }
    }
}
