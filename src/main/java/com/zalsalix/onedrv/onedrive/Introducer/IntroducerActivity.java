/*
 * Hosts three tab fragments in one container and routes bottom-bar taps and LifecycleListener
 * callbacks into a FragmentNavigator, which keeps a stack of pushed fragments above each tab's
 * root. onCreate applies the stored night-mode preference, registers the three roots in a fixed
 * order and starts on index 0. Selecting a tab switches to its index, and reselecting one of the
 * first two tabs reloads its page. showFragment, clearUi and onReset post their work to the UI
 * thread, so callers on other threads can use them. When state has already been saved, a clear of
 * the stack is put off through clearPending until onStart.
 */
package com.zalsalix.onedrv.onedrive.Introducer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.List;

import app.binding.BottomBarBinding;
import app.introducer.IntroducerWebFragment;
import app.introducer.InvitedPortalFragment;
import app.net2.PrefsHelper;
import app.support.LifecycleListener;
import navigation.FragmentNavigator;
import settingsweb.SettingViewFragment;

public class IntroducerActivity extends AppCompatActivity implements LifecycleListener {

    private final IntroducerWebFragment firstTab = new IntroducerWebFragment();
    private final InvitedPortalFragment secondTab = new InvitedPortalFragment();
    private final SettingViewFragment settingsTab = new SettingViewFragment();

    private FragmentNavigator navigator;

    private boolean clearPending = false;

    /**
     * Menu ids map to the root indexes fixed by the list order in onCreate, so manage is 0, portal
     * is 1 and settings is 2. An unknown id leaves the current tab as it is.
     */
    private void selectTab(int menuItemId){
        if (menuItemId == R.id.tab_manage){
            navigator.switchTab(0);
        }else if (menuItemId == R.id.tab_portal){
            navigator.switchTab(1);
        }else if (menuItemId == R.id.tab_settings){
            navigator.switchTab(2);
        }
    }

    /**
     * Reselecting the settings tab does nothing, because only the first two tabs are web pages
     * with a reload.
     */
    private void reselectTab(int menuItemId){
        if (menuItemId == R.id.tab_manage){
            firstTab.reloadPage();
        }else if (menuItemId == R.id.tab_portal){
            secondTab.reloadPage();
        }
    }

    private void popOneFragment(){
        if (navigator != null) {
            if (!navigator.isRootFragment()) {
                navigator.popFragment();
            }
        }
    }

    /**
     * Pops one fragment at a time until the root shows. Popping after the fragment manager has
     * saved state would throw, so the loop stops there, sets clearPending and leaves onStart to
     * finish the clear.
     */
    private void popToRoot(){
        while (!navigator.isRootFragment()) {
            if (!getSupportFragmentManager().isStateSaved()) {
                navigator.popFragment();
            } else {
                clearPending = true;
                return;
            }
        }
    }

    private void attachFragment(Fragment fragment){
        if (navigator != null) {
            navigator.pushFragment(fragment);
        }
    }

    public void showFragment(Fragment fragment) {
        runOnUiThread(() -> attachFragment(fragment));
    }

    @Override
    public void clearUi() {
        runOnUiThread(this::popToRoot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BottomBarBinding binding = BottomBarBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        //設定系統夜間模式
        boolean nightMode = PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs,"nightMode", false);
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);


        // The order in which the fragments are added sets the indexes that selectTab passes to
        // switchTab.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(firstTab);
        fragments.add(secondTab);
        fragments.add(settingsTab);
        navigator = new FragmentNavigator(getSupportFragmentManager(), R.id.container);
        navigator.setRootFragments(fragments);
        navigator.initialize(0, savedInstanceState);

        binding.bottomBar.setOnTabSelectListener(this::selectTab);
        binding.bottomBar.setOnTabReselectListener(this::reselectTab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishes a clear that popToRoot had to stop because state was saved; the flag is reset
        // first, so the clear runs once.
        if (clearPending) {
            clearPending = false;
            popToRoot();
        }
    }

    @Override
    public void onReset() {
        runOnUiThread(this::popOneFragment);
    }
}
