package app.biddata;

import android.os.Bundle;
import android.view.View;

import app.message.ContentFragment;
import app.net2.PrefsHelper;

/**
 * The big data page (大數據): the service message that the zone-help login stored as bigDataMsg
 * (zone.lookup.LoginTask).
 */
public class BidDataFragment extends ContentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = new Bundle();
        args.putString("content", PrefsHelper.readString(requireContext(), PrefsHelper.dphVarsPrefs, "bigDataMsg", ""));
        setArguments(args);
        super.onViewCreated(view, savedInstanceState);
    }
}
