package app.shift.ui;

import androidx.fragment.app.Fragment;

/**
 * The detail screen of one zone, which ZoneMapFragment opens when a zone is picked. The caller
 * hands it "zoneId" (the picked zone) and "recvStar" (the ids of the starred zones) as arguments;
 * nothing in the code says what it shows, so it holds no members of its own.
 */
public class ZoneDetailFragment extends Fragment {
}
