/*
 * Supplies the pages of the message screen to a ViewPager2 and exposes tab metadata for the tab
 * strip. The tab list is built once, when the adapter is created, from the service config in
 * GlobalState. Each TabItem's type selects which fragment createFragment builds, and its args
 * bundle is passed on for AD and WEB pages. The lookup helpers log bad indexes and fall back to
 * empty or default values instead of throwing.
 */
package app.message;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.menuconfig.ServiceConfig;

import app.state.GlobalState;

import logging.Logger2;

import java.util.ArrayList;

public class MessagePagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {

    /**
     * Built at construction, so service-config changes made later are not reflected until a new
     * adapter is made.
     */
    ArrayList tabs = createTabs();


    /**
     * Notifications always come first and the web page always comes last. The announcement,
     * tutorial and notice tabs appear only when their config state is not FUNCTION_GONE, and they
     * are marked as alert when it is FUNCTION_ALERT. This gives between two and five tabs.
     */
    private ArrayList<TabItem> createTabs() {
        ArrayList<TabItem> list = new ArrayList<>();

        ServiceConfig serviceConfig = GlobalState.getServiceConfig();

        // The log tab is never marked as alert.
        list.add(new TabItem(TabType.LOG, "log", new Bundle(), "通知", false));

        // Both AD tabs use the same AdFragment. They are told apart by the title and spKey
        // arguments.
        if (!serviceConfig.getBulletinBtn().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
            Bundle args = new Bundle();
            args.putString("title", "公告");
            args.putString("spKey", "msgAd");
            list.add(new TabItem(TabType.AD, "msgAd", args, "公告", serviceConfig.getBulletinBtn().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)));
        }


        if (!serviceConfig.getHelpBtn().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
            Bundle args = new Bundle();
            args.putString("title", "教學");
            args.putString("spKey", "help");
            list.add(new TabItem(TabType.AD, "help", args, "教學", serviceConfig.getHelpBtn().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)));
        }
        // The notice tab depends on getEnabledState, not on a button-specific state.
        if (!serviceConfig.getEnabledState().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
            list.add(new TabItem(TabType.BULLETIN, "bulletin", new Bundle(), "通告", serviceConfig.getEnabledState().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)));
        }

        Bundle shopArgs = new Bundle();
        shopArgs.putString("url", "https://shop.example/");
        list.add(new TabItem(TabType.WEB, "shop", shopArgs, "福利", false));


        return list;
    }

    public MessagePagerAdapter(Fragment fragment) {
        super(fragment);
    }

    /**
     * AD and WEB pages receive the tab's bundle as arguments, while LOG and BULLETIN need none.
     * Any other type, such as NOT_DEFINE, gets a ContentFragment.
     */
    @Override
    public Fragment createFragment(int position) {

        TabType type = ((TabItem) tabs.get(position)).getType();

        switch (type) {
            case LOG:
                return new LogFragment();
            case AD:
                Bundle adArgs = ((TabItem) tabs.get(position)).getArgs();
                Fragment newFragment = new AdFragment();
                newFragment.setArguments(adArgs);

                return newFragment;
            case BULLETIN:
                return new BulletinFragment();

            case WEB:
                //福利commerce
                Bundle webPageArgs = ((TabItem) tabs.get(position)).getArgs();
                Fragment newWebPage = new WebPageFragment();
                newWebPage.setArguments(webPageArgs);

                return newWebPage;
            default:
                return new ContentFragment();
        }
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    /**
     * Clamps out-of-range positions instead of failing. With four tabs, −3 maps to 0 and 10 maps
     * to 3.
     */
    public TabItem getTab(int position) {
        if (tabs.isEmpty()) {
            return null;
        }
        position = Math.min(Math.max(0, position), tabs.size() - 1);

        return ((TabItem) tabs.get(position));
    }

    /**
     * Matches on the key, not the title. It returns −1 when no tab has that key, for example when
     * a config-gated tab was left out.
     */
    public int indexOfTab(String tabName) {
        for (int i = 0; i < tabs.size(); i++) {
            TabItem item = ((TabItem) tabs.get(i));
            if (item.getKey().equals(tabName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reports a bad index through Logger2 and returns an empty title. The two getters below use
     * the same fallback pattern.
     */
    public String getTabTitle(int position) {
        try {
            return ((TabItem) tabs.get(position)).getTitle();
        } catch (Exception e) {
            Logger2.log("Message Pager Adapter illegal index.");
            Logger2.logException(e);
            return "";
        }
    }

    public TabType getTabType(int position) {
        try {
            return ((TabItem) tabs.get(position)).getType();
        } catch (Exception e) {
            Logger2.log("Message Pager Adapter illegal index.");
            Logger2.logException(e);
            return TabType.NOT_DEFINE;
        }
    }

    public boolean isTabAlert(int position) {
        try {
            return ((TabItem) tabs.get(position)).isAlert();
        } catch (Exception e) {
            Logger2.log("Message Pager Adapter illegal index.");
            Logger2.logException(e);
            return false;
        }
    }
}
