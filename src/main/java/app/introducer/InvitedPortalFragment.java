package app.introducer;

import android.os.Bundle;

import reserve.WebPageFragment;

/**
 * The invited drivers' portal (tab 推薦), as PageRouter opens it for ref_open.
 */
public class InvitedPortalFragment extends WebPageFragment {

    public InvitedPortalFragment() {
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://portal.example/DrvWalletInvited/portal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%&version=20250217");
        arguments.putString("method", "GET_WITH_REPLACE_DATA");
        setArguments(arguments);
    }

    public void reloadPage() {
        loadPage();
    }
}
