package app.message;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.driver.net.AdLoadTask;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * A banner tab of the message screen: the ads AdLoadTask saved in the "TOP_AD" preferences under
 * the "spKey" argument ("msgAd" or "help"), paged with BannerAdapter.
 */
public class AdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager2 pager = new ViewPager2(requireContext());
        String spKey = getArguments() == null ? "" : getArguments().getString("spKey", "");
        ArrayList items = new ArrayList();
        try {
            items = AdLoadTask.parseAds(new JSONArray(requireContext()
                    .getSharedPreferences("TOP_AD", Context.MODE_PRIVATE).getString(spKey, "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pager.setAdapter(new BannerAdapter(requireActivity(), items, pager));
        return pager;
    }
}
