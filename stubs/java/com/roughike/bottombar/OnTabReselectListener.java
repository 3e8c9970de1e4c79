/* Stand-in for the BottomBar library (not served on Maven Central): hears a tap on the tab already selected. */
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
