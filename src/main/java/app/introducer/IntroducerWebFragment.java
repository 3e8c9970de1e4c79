package app.introducer;

import android.os.Bundle;

import reserve.WebPageFragment;

/**
 * The introducer's page (tab 管理).
 */
public class IntroducerWebFragment extends WebPageFragment {

    public IntroducerWebFragment() {
        Bundle arguments = new Bundle();
        // No file ties this tab to an address: MyPakPortal (PageRouter's ref_mypkg) is a guess.
        arguments.putString("url", "https://portal.example/DrvWalletInvited/MyPakPortal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%");
        arguments.putString("method", "GET_WITH_REPLACE_DATA");
        setArguments(arguments);
    }

    public void reloadPage() {
        loadPage();
    }
}
