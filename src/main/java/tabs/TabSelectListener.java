package tabs;

/**
 * Hears the tabs of a SlidingTabLayout: a newly selected tab, or a tap on the tab already selected.
 */
public interface TabSelectListener {
    void onTabSelected(int position);

    void onTabReselected(int position);
}
