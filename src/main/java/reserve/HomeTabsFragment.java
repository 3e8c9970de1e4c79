package reserve;

import app.state.GlobalState;
import app.state.ServiceInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Hosts either TripHomeFragment or FriendsFragment in R.id.tabContent, chosen by the HTTP method
 * of the current route.
 */
public class HomeTabsFragment extends BaseFragment {

    private TripHomeFragment roomsFragment;
    private FriendsFragment friendsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCurrentTab();
    }

    // Decide which tab to show based on current service type
    public void showCurrentTab() {
        // An empty route list leaves the content unchanged. An out-of-range sessionIndex is reset
        // to 0 so the lookup below stays in bounds.
        if (GlobalState.routeList == null || GlobalState.routeList.isEmpty()) {
            return;
        }
        if (GlobalState.sessionIndex >= GlobalState.routeList.size()) {
            GlobalState.sessionIndex = 0;
        }
        int type = ((ServiceInfo) GlobalState.routeList.get(GlobalState.sessionIndex)).getHttpMethod();
        Fragment f;
        switch (type) {
            case 0:
                // Children are created on first use and then reused, so switching back shows the
                // same instance.
                if (roomsFragment == null) {
                    roomsFragment = TripHomeFragment.newInstance();
                }
                f = roomsFragment;
                break;
            case 1: // Friends
                if (friendsFragment == null) {
                    friendsFragment = new FriendsFragment();
                }
                f = friendsFragment;
                break;
            // An unknown type keeps the current content.
            default:
                return;
        }

        // The first call adds the fragment with tag "post", and later calls replace whatever fills
        // the container.
        boolean first = getChildFragmentManager().findFragmentById(R.id.tabContent) == null;
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        if (first) {
            tx.add(R.id.tabContent, f, "post");
        } else {
            tx.replace(R.id.tabContent, f);
        }
        tx.commit();
    }
}
