/*
 * Hosts a nested navigation graph and relays events between the activity's DphTaskManager and
 * other fragments. onAttach picks up the activity and its task manager. onCreate registers
 * fragment-result listeners for pop and help-info requests and attaches itself to the task
 * manager. onStart navigates once to dest_map_wrap, passing input as "inputJson". Task-manager
 * alerts, errors and data are re-sent as fragment results on the activity's manager under BH5, BH4
 * and BH0. input comes from newInstance, or from saved state after the fragment is recreated.
 */
package ui;

import app.binding.FragmentHostBinding;

import app.state.GlobalState;

import app.net2.FixFareTask;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import logging.Logger2;

import reserve.ActionCallback;
import reserve.BaseMainFragment;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeFragment extends BaseMainFragment implements DphTaskManager.AuxListener, DphTaskManager.AlertListener, ActionCallback {
    private MainActivity activity;
    private FragmentHostBinding binding;
    private JSONObject input;
    private NavDestination navDestination;
    private DphTaskManager taskManager;

    @Override
    public void onAction() {
    }

    private void fetchAppConfig() {
        // Overwrites GlobalState's stop list, order info and addition service each time
        // fetchAppConfig runs, which is every time onResume runs.
        new FixFareTask(GlobalState.activeWorkId, (stopList, orderInfo, additionService) -> {
            GlobalState.stopList = stopList;
            GlobalState.orderInfo = orderInfo;
            GlobalState.additionService = additionService;
        }).start();
    }

    private void onPopToRoot(String requestKey, Bundle bundle) {
        this.activity.popToRoot();
    }

    private void onPopFragment(String requestKey, Bundle bundle) {
        this.activity.popFragment();
    }

    private void onHelpInfo(String requestKey, Bundle bundle) {
        try {
            // Any exception while reading or parsing helpInfo clears the activity's help info to
            // null instead of keeping the old value.
            JSONObject helpInfo = new JSONObject(bundle.getString("helpInfo"));
            this.activity.setHelpInfo(helpInfo);
        } catch (Exception e) {
            this.activity.setHelpInfo(null);
            e.printStackTrace();
            Logger2.log(e.getMessage());
        }
    }

    public static WebBridgeFragment newInstance(JSONObject input) {
        // input is held in a field, not in fragment arguments, so only onSaveInstanceState and
        // onViewStateRestored carry it across recreation.
        return new WebBridgeFragment().setInput(input);
    }

    private WebBridgeFragment setInput(JSONObject input) {
        this.input = input;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity. Any other host throws ClassCastException.
        this.activity = (MainActivity) context;
        // Read here because onAttach runs before onCreate, which needs the task manager to
        // register listeners.
        this.taskManager = this.activity.getTaskManager();
    }

    @Override
    public void onAlert(String state, String msg, boolean isOffset) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("state", state);
            bundle.putString("msg", msg);
            bundle.putBoolean("isOffset", isOffset);
            // If the fragment is no longer attached to an activity, the alert is silently dropped.
            hostActivity.getSupportFragmentManager().setFragmentResult("BH5", bundle);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each listener is bound to this fragment's lifecycle, so it is removed when the fragment
        // is destroyed.
        getParentFragmentManager().setFragmentResultListener("popFragmentToRoot", this, this::onPopToRoot);
        getParentFragmentManager().setFragmentResultListener("popFragment", this, this::onPopFragment);
        getParentFragmentManager().setFragmentResultListener("helpInfo", this, this::onHelpInfo);
        if (this.taskManager != null) {
            // Listeners are attached here and cleared in onDestroy, so the task manager stops
            // calling this fragment after onDestroy.
            this.taskManager.setAuxListener(this);
            this.taskManager.setAlertListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = FragmentHostBinding.inflate(layoutInflater, viewGroup, false);
        return this.binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.taskManager != null) {
            this.taskManager.setAuxListener(null);
            this.taskManager.setAlertListener(null);
        }
    }

    @Override
    public void onError(String msg) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            hostActivity.getSupportFragmentManager().setFragmentResult("BH4", bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shared trip state is refreshed each time the fragment comes
        // back to the foreground.
        fetchAppConfig();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved under "inputJson", the key onViewStateRestored reads to restore input.
        bundle.putString("inputJson", this.input.toString());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without input there is nothing to show, so the fragment removes itself.
        if (this.input == null) {
            this.activity.popFragment();
            return;
        }
        // navDestination doubles as a flag, so navigation happens only on the first start of this
        // instance and not after every stop and restart.
        if (this.navDestination == null) {
            NavController navController = Navigation.findNavController(this.binding.fView);
            this.navDestination = navController.getGraph().findNode(R.id.dest_map_wrap);
            Bundle bundle = new Bundle();
            bundle.putString("inputJson", this.input.toString());
            navController.navigate(this.navDestination.getId(), bundle);
        }
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // Restores only when nothing was set by newInstance. A missing key falls back to "{}".
        if (bundle != null && this.input == null) {
            // If parsing fails, input stays this empty object rather than null, so onStart
            // navigates with "{}" instead of popping.
            this.input = new JSONObject();
            try {
                this.input = new JSONObject(bundle.getString("inputJson", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDone() {
        // Finishing the hosted flow removes this fragment from the activity.
        this.activity.popFragment();
    }

    @Override
    public void onData(JSONObject message) {
        try {
            // A missing data, state or msg throws JSONException, so nothing is forwarded for that
            // message.
            JSONObject data = message.getJSONObject("data");
            String state = data.getString("state");
            String msg = data.getString("msg");
            FragmentActivity hostActivity = getActivity();
            if (hostActivity != null) {
                Bundle bundle = new Bundle();
                bundle.putString("state", state);
                bundle.putString("msg", msg);
                hostActivity.getSupportFragmentManager().setFragmentResult("BH0", bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
