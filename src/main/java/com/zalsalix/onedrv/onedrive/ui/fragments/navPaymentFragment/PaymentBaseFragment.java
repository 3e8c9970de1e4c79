/*
 * Base class for payment screens that react to activity-wide fragment results. onCreate clears
 * "helpInfo" and registers listeners for the keys "BH0", "BH4" and "BH5", bound to this fragment's
 * lifecycle. BH0 reports a pay result to the subclass through onPayResult, and BH4 passes a
 * message to onMessage. BH5 stores the result in this fragment's own arguments and navigates to
 * the result page. onResume republishes "helpInfo" from buildHelpInfo, and popFragment and
 * popToRoot post empty results under keys that the activity acts on.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.R;

public abstract class PaymentBaseFragment extends Fragment {

    // fragment命令
    public static String
            timeoutCommand = "timeout",
            bh0Command = "bh0",
            bh5Command = "bh5";


    /**
     * Only a state of exactly "1" counts as success; any other string is a failure.
     */
    private void onBh0Received(String k, Bundle b){onPayResult(b.getString("state").equals("1"), b.getString("msg"));}

    protected void onPayResult(boolean success, String msg) {
        // Fragment 以覆寫處理 付款回傳狀態
    }



    private void onBh4Received(String k, Bundle b){onMessage(b.getString("msg"));}

    protected void onMessage( String msg) {
        // Fragment 以覆寫處理 收到 BH4 訊息
    }

    private void onBh5Received(String k, Bundle b){
        sendPayResult(b.getString("state").equals("1"), b.getString("msg"), b.getBoolean("isOffset"));
    }

    /**
     * Can be called directly by subclasses as well as from BH5.
     */
    protected void sendPayResult(boolean success, String msg,boolean isOffset) {
        // Mutates the fragment's own argument Bundle, so it must have been given arguments.
        // Everything it already carries is forwarded to the result page along with the three new
        // keys.
        Bundle b = getArguments();    // 取得透傳參數
        b.putBoolean("payResult", success);
        b.putString("payResultMsg", msg);
        b.putBoolean("isOffset", isOffset);

        // Navigation is queued on the main looper rather than run inside the result callback that
        // triggered it.
        new Handler(Looper.getMainLooper()).post(()->navigateToResult(b));
    }

    private void navigateToResult(Bundle b){
        NavHostFragment.findNavController(this).navigate(R.id.action_paymentBaseFragment_to_paymentResultFragment, b);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消helpInfo訂閱
        getActivity().getSupportFragmentManager().setFragmentResult("helpInfo", null);

        // Bound to this fragment as lifecycle owner, so results arrive only while it is at least
        // started, and the listener is removed when it is destroyed.
        getActivity().getSupportFragmentManager().setFragmentResultListener("BH0", this, (k,b)-> onBh0Received(k,b));

        getActivity().getSupportFragmentManager().setFragmentResultListener("BH4", this, (k,b)-> onBh4Received(k,b));

        getActivity().getSupportFragmentManager().setFragmentResultListener("BH5", this, (k,b)-> onBh5Received(k,b));
    }

    @Override
    public void onResume() {
        super.onResume();
        // helpInfo統一在此發佈
        getActivity().getSupportFragmentManager().setFragmentResult("helpInfo", buildHelpInfo());
    }

    // 子類可覆寫
    protected Bundle buildHelpInfo() {
        // The default publishes an empty Bundle.
        return new Bundle();
    }

    protected void popFragment() {
        // Does nothing once the fragment is detached from its activity.
        if (getActivity()!= null) {
            getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
        }
    }

    protected void popToRoot() {
        if (getActivity()!= null) {
            getActivity().getSupportFragmentManager().setFragmentResult("popFragmentToRoot", new Bundle());
        }
    }
}
