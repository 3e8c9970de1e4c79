/*
 * Shows a menu screen: a three-column grid of function items, two labels filled from a driver
 * score task, an optional guide button and two preference-backed switches. onViewCreated sets up
 * the guide button, then the switches, then the label observers and score fetch, then the grid,
 * and last posts the loaded menu into menuData. The three LiveData fields carry values from the
 * task and the loader to the views, through observers tied to the view lifecycle. Taps on menu
 * items and on the guide button hand navigation to MainActivity, and only when it is the host.
 */
package app.evsabex;

import app.binding.SettingsListBinding;

import app.state.GlobalState;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;

import app.net2.PrefsHelper;
import app.net2.TemplateFiller;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import app.score.DriverScoreTask;
import app.score.ScoreMessage;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import reserve.WebPageFragment;

import java.util.ArrayList;
import java.util.List;

public class IncomeFragment extends Fragment {

    /**
     * Set in onCreateView; every setup method dereferences it, so they may only run after that, as
     * onViewCreated does.
     */
    private SettingsListBinding binding;

    /**
     * Raw-typed holders: observers cast title and subtitle values to String and the menu value to
     * List, so only those types may be posted.
     */
    private final MutableLiveData titleData = new MutableLiveData<>();
    private final MutableLiveData subtitleData = new MutableLiveData<>();
    private final MutableLiveData menuData = new MutableLiveData<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                          ViewGroup container,
                          Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        this.binding = SettingsListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Returns the saved income menu as is. If loading throws any Exception, it builds the list
     * from the default ids instead.
     */
    private ArrayList loadIncomeMenu() {

        ArrayList incomeList;

        try {
            incomeList = DphFunctions.Companion.loadSavedFunctions(getContext(), MenuKey.INCOME_MENU_KEY);
        } catch (Exception ex) {
            incomeList = new ArrayList<>();
            ArrayList defaultItems = DphFunctions.Companion.getDefaultFunctionIds();

            // Keeps a default id only if it maps to an item and is available in this context, e.g.
            // defaults [A, B, C] where B has no item give [A, C]. If nothing passes, the menu is
            // empty.
            for(int i =0; i < defaultItems.size(); i++) {
                MenuItemId id = (MenuItemId) defaultItems.get(i);

                DphFunctionItem item = DphFunctions.Companion.getFunctionItem(id);

                if (item != null && DphFunctions.Companion.isFunctionAvailable(id, getContext())) {
                    incomeList.add(item);
                }
            }
        }

        return incomeList;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here: everything reads binding, and menuData is only posted after
        // setupRecycler has registered its observer.
        setupGuideButton();

        setupAutoBidSwitches();

        observeAndFetch();

        setupRecycler();

        ArrayList incomeItems = loadIncomeMenu();

        menuData.setValue(incomeItems);
    }

    private void setupRecycler() {

        Context mContext = getContext();

        if (mContext == null) {
            return;
        }

        // Three columns, so items fill rows of three.
        GridLayoutManager grid = new GridLayoutManager(mContext, 3);
        binding.list.setHasFixedSize(true);
        binding.list.setLayoutManager(grid);
        MenuAdapter menuAdapter = new MenuAdapter();
        // Adapter items arrive as Object and are cast here, so the menu list may hold only
        // DphFunctionItem.
        menuAdapter.setOnItemClickListener((itemView, position, item) -> onMenuItemClick(itemView, position, (DphFunctionItem) item));
        binding.list.setAdapter(menuAdapter);

        // Tied to the view lifecycle so updates stop once the view, and with it binding, is
        // destroyed.
        menuData.observe(getViewLifecycleOwner(), items -> menuAdapter.setItems((List) items));

    }

    private void observeAndFetch() {

        // The task writes to the LiveData rather than the views, and the observers apply the
        // values while the view is alive.
        titleData.observe(getViewLifecycleOwner(), val -> showIconTitle((String) val));
        subtitleData.observe(getViewLifecycleOwner(), val -> showSubtitle((String) val));

        if (getContext() == null) {
            return;
        }

        // A failure is ignored, so both labels keep their layout visibility.
        new DriverScoreTask(getContext(), new AsyncTaskCallback<ScoreMessage>() {
            @Override
            public void onSuccess(ScoreMessage result) {
                titleData.setValue(result.getTitle());
                subtitleData.setValue(result.getBody());
            }

            @Override
            public void onFail(String message) { }
        }).execute();
    }

    private void showIconTitle(String titleText) {

        // An empty title hides the label instead of showing a lone icon.
        if (titleText.isEmpty()) {
            binding.labelFive.setVisibility(View.GONE);
            return;
        }

        Context mContext = getContext();

        if (mContext == null) {
            return;
        }

        // For a title "Gold" the text becomes " Gold", and the span covers index 0 to 1, which is
        // just that space.
        String text = " " + titleText;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);

        // The icon takes the place of the leading space
        ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.ic_score_star);
        ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        binding.labelFive.setText(ssb, TextView.BufferType.SPANNABLE);
        binding.labelFive.setVisibility(View.VISIBLE);
    }

    private void showSubtitle(String bodyText) {
        // Same rule as the title: empty text hides the label.
        if (bodyText.isEmpty()) {
            binding.labelFour.setVisibility(View.GONE);
            return;
        }
        binding.labelFour.setText(bodyText);
        binding.labelFour.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks do nothing unless the host activity is MainActivity, which opens the function by its
     * id.
     */
    private void onMenuItemClick(View view, int position, DphFunctionItem item) {

        if (getActivity() == null) {
            return;
        }

        if(!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity homeHost = (MainActivity) getActivity();

        DphFunctions.Companion.openFunction(item.getId(), homeHost);
    }


    private void setupGuideButton() {

        Context mContext = getContext();

        if (mContext == null) {
            return;
        }

        // The button shows only when the feature flag is on and GlobalState.newOrderFlag is
        // exactly "Y". Otherwise it is hidden and gets no listener.
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_FUNCTION_NO_METER_GUIDE)) {
            binding.labelTwo.setVisibility(View.GONE);
            return;
        }

        if (!GlobalState.newOrderFlag.equals("Y")) {
            binding.labelTwo.setVisibility(View.GONE);
            return;
        }

        binding.labelTwo.setVisibility(View.VISIBLE);
        binding.labelTwo.setOnClickListener(view -> {

            // Read at click time, so preference changes after setup are used. Missing keys give
            // empty strings.
            String guideUrl = PrefsHelper.readString(mContext, PrefsHelper.dphVarsPrefs, "noMeterGuideUrl", "");
            String guideData = PrefsHelper.readString(mContext, PrefsHelper.dphVarsPrefs, "noMeterGuideData", "");

            WebPageFragment webFragment = new WebPageFragment();

            // The stored data is filled by TemplateFiller before it is sent as the POST body of
            // the web page.
            String filledGuideData = TemplateFiller.fillTemplate(guideData);

            Bundle bundle = new Bundle();
            bundle.putString("url", guideUrl);
            bundle.putString("method", "POST");
            bundle.putString("postData", filledGuideData);

            webFragment.setArguments(bundle);

            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).showFragment(webFragment);
            }
        });
    }

    private void setupAutoBidSwitches() {

        Context mContext = getContext();

        if (mContext == null) {
            return;
        }

        boolean isListening = GlobalState.isLocationListening();

        // The listener is cleared before setChecked so the initial state does not fire it and
        // write back to the preferences.
        binding.firstSwitch.setOnCheckedChangeListener(null);
        binding.firstSwitch.setChecked(isListening);
        binding.firstSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggling updates GlobalState and persists the value under "auto_overlay".
            GlobalState.setLocationListening(isChecked);
            PrefsHelper.writeBoolean(mContext, PrefsHelper.dphVarsPrefs, "auto_overlay", isChecked);
        });

        // With the flag off, the second switch is hidden and GlobalState.isTripStarted is left as
        // it was.
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_FUNCTION_SWITCH_AUTO_BID)) {
            binding.secondSwitch.setVisibility(View.GONE);
            return;
        }

        // Loads "auto_bid_on" (default false) into GlobalState.isTripStarted, then the same clear,
        // set and reattach order as the first switch.
        GlobalState.isTripStarted = PrefsHelper.readBoolean(mContext, PrefsHelper.dphVarsPrefs, "auto_bid_on", false);

        binding.secondSwitch.setOnCheckedChangeListener(null);
        binding.secondSwitch.setChecked(GlobalState.isTripStarted);
        binding.secondSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            GlobalState.isTripStarted = isChecked;
            PrefsHelper.writeBoolean(mContext, PrefsHelper.dphVarsPrefs, "auto_bid_on", GlobalState.isTripStarted);
        });
    }
}
