/* Stand-in for the BottomBar library (not served on Maven Central): hears a newly selected tab. */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
