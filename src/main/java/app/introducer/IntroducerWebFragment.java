package app.introducer;

import android.os.Bundle;

import reserve.WebPageFragment;

/**
 * The introducer's page (tab 管理).
 */
public class IntroducerWebFragment extends WebPageFragment {

    public IntroducerWebFragment() {
        Bundle arguments = new Bundle();
        // The wallet portal's MyPakPortal page (PageRouter's ref_mypkg).
        arguments.putString("url", "https://portal.example/DrvWalletInvited/MyPakPortal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%");
        arguments.putString("method", "GET_WITH_REPLACE_DATA");
        setArguments(arguments);
    }

    public void reloadPage() {
        loadPage();
    }
}
