package reserve;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.json.JSONObject;

public class BaseJsonFragment extends Fragment {

    /**
     * Each onResume call hands buildReport() to a MainActivity host. The default report is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setHelpInfo(buildReport());
        }
    }

    @Nullable
    protected JSONObject buildReport() {
        return null;
    }

}
