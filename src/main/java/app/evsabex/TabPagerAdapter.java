/*
 * Feeds a ViewPager2 with three pages chosen by tab title. The constructor fixes the title list,
 * createFragment maps the title at a position to a new fragment, and getTitle returns the same
 * text for tab labels. The item count is the list size, so valid positions are 0 to 2.
 */
package app.evsabex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import reserve.CashQrFragment;

import java.util.ArrayList;

import logging.Logger2;

public class TabPagerAdapter extends FragmentStateAdapter {

    private final ArrayList titles;

    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
        this.titles = buildTitles();
    }

    /**
     * The order here is the tab order and the page order.
     */
    private ArrayList buildTitles() {
        ArrayList tabTitles = new ArrayList<>();
        tabTitles.add("增收入");
        tabTitles.add("工具");
        tabTitles.add("QR收款");
        return tabTitles;
    }

    @Override
    public Fragment createFragment(int position) {
        String title = (String) titles.get(position);
        Fragment page;
        // Any title not matched above, including "QR收款", gives a CashQrFragment with showTitle
        // false.
        switch (title) {
            case "增收入":
                page = new IncomeFragment();
                break;
            case "工具":
                page = new ToolsFragment();
                break;
            case "QR收款":
            default:
                Bundle bundle = new Bundle();
                bundle.putBoolean("showTitle", false);
                page = new CashQrFragment();
                page.setArguments(bundle);
                break;
        }
        return page;
    }

    public String getTitle(int position) {
        // An out-of-range position is logged and yields an empty title instead of throwing.
        try {
            return (String) titles.get(position);
        } catch (Exception ex) {
            Logger2.log("Message Pager Adapter illegal index.");
            Logger2.logException(ex);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
