/*
 * Stand-in for the FragNav tab navigator (not served on Maven Central): one back stack of
 * fragments per bottom-bar tab, all in one container. Only the top fragment of the current tab is
 * shown and resumed; the others stay added but hidden and paused, and resume when shown again. Transactions are committed, not run at once, so a
 * fragment may push from its own lifecycle callbacks.
 */
package navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class FragmentNavigator {
    private static final String KEY_TAB = "navigator_tab";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private final Set<Fragment> added = new HashSet<>();
    private int currentTab = -1;

    public FragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /** One root per tab, in tab index order. */
    public void setRootFragments(List<Fragment> roots) {
        stacks.clear();
        for (Fragment root : roots) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(root);
            stacks.add(stack);
        }
    }

    /**
     * Shows tab index, or the tab saved by onSaveInstanceState. Fragments the manager restored from
     * an earlier instance are removed, as the roots are new ones.
     */
    public void initialize(int index, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(KEY_TAB, index);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment.getId() == containerId) transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        switchTab(index);
    }

    public void switchTab(int index) {
        if (index == currentTab || index < 0 || index >= stacks.size()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentTab >= 0) hide(transaction, getCurrentFragment());
        currentTab = index;
        Fragment top = getCurrentFragment();
        if (added.contains(top)) show(transaction, top);
        else transaction.add(containerId, top);
        added.add(top);
        transaction.commitAllowingStateLoss();
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hide(transaction, getCurrentFragment());
        transaction.add(containerId, fragment);
        getCurrentStack().push(fragment);
        added.add(fragment);
        transaction.commitAllowingStateLoss();
    }

    /** Removes the top fragment of the current tab and shows the one below; a root stays. */
    public void popFragment() {
        if (isRootFragment()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment top = getCurrentStack().pop();
        added.remove(top);
        transaction.remove(top);
        show(transaction, getCurrentFragment());
        transaction.commitAllowingStateLoss();
    }

    private static void hide(FragmentTransaction transaction, Fragment fragment) {
        transaction.hide(fragment).setMaxLifecycle(fragment, Lifecycle.State.STARTED);
    }

    private static void show(FragmentTransaction transaction, Fragment fragment) {
        transaction.show(fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
    }

    public boolean isRootFragment() {
        return getCurrentStack().size() <= 1;
    }

    public Fragment getCurrentFragment() {
        return getCurrentStack().peek();
    }

    public Stack<Fragment> getCurrentStack() {
        return stacks.get(currentTab);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
    }
}
