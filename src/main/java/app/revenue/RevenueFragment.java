package app.revenue;

import android.os.Bundle;

import reserve.WebPageFragment;

/**
 * The revenue page (營收, menu id "incomeWeb"): the driver's income web page, shown like the other
 * wallet portal pages.
 */
public class RevenueFragment extends WebPageFragment {

    public RevenueFragment() {
        Bundle args = new Bundle();
        // The wallet portal that 介紹獎金 and 我的方案 open, at its "income" page.
        args.putString("url", "https://wallet.fleet.example/DrvWalletInvited/portal?mid=%%mid%%&pin12=%%pin12%%&drvSet=%%drvSet%%&page=income");
        args.putString("method", "GET_WITH_REPLACE_DATA");
        setArguments(args);
    }
}
