package reserve;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalix.onedrv.onedrive.MainActivity;

/**
 * Hides the bottom bar in onCreate and shows it again in onDestroy. Hosts other than MainActivity get neither
 * call.
 */
public class BaseMainFragment extends BaseJsonFragment {
    private MainActivity mainActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mainActivity != null) {
            mainActivity.hideBottomBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mainActivity != null) {
            mainActivity.showBottomBar();
        }
    }

}
