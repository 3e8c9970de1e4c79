/*
 * Shows instructions for paying into the wallet by bank deposit or transfer, for the account given
 * by the mvpn argument. onAttach resolves mvpn, and onViewCreated uses it to fill the header
 * subtitle and to build the message text. That text comes from two templates kept in preferences:
 * an account template chosen by mvpn length, then a message template with that account filled in.
 * The buttons open a branch map page, copy an account number or open a chat link, and the header
 * action opens an FAQ web page.
 */
package wallet;

import app.binding.CornerButtonsBinding;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import app.state.GlobalState;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.MemberWebFragment;
import reserve.WebPageFragment;
import reserve.BaseJsonFragment;

import java.net.URISyntaxException;

public class TransferAccountFragment extends BaseJsonFragment {

    private MainActivity activity;
    private CornerButtonsBinding binding;

    private String mvpn = "";

    /**
     * Six-character mvpn values use their own template. In both templates every %%mvpn%% is
     * replaced, and a missing preference yields an empty string. For example, the template
     * "X%%mvpn%%" with mvpn "123456" gives "X123456".
     */
    private String buildAccountNumber() {
        if (this.mvpn.length() == 6) {
            return PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "walletTransferAccount6", "")
                                       .replaceAll("%%mvpn%%", this.mvpn);
        }
        else {
            return PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "walletTransferAccount", "")
                                       .replaceAll("%%mvpn%%", this.mvpn);
        }
    }

    /**
     * Fills every %%account%% in the message template with the result of buildAccountNumber.
     */
    private String buildTransferMessage(String account) {
        return PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "walletTransferMsg", "")
                                   .replaceAll("%%account%%", account);
    }

    private void onBackClicked(View v) {
        this.activity.goBack();
    }

    private void onFaqClicked(View v) {
        final Bundle args = new Bundle();
        args.putString("title", "問題解答");
        args.putString("url", "https://wallet-help.example/driver/chargeQA");
        args.putString("method", "GET");
        args.putBoolean("zoomControl", false);
        args.putBoolean("needPopToRoot", false);

        final WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        this.activity.showFragment(fragment);
    }

    private void onMapClicked(View v) {
        final String url = "https://web.ubot.com.tw/map/default.asp?C1=2";
        final MemberWebFragment fragment = MemberWebFragment.newInstance(url, false);
        this.activity.showFragment(fragment);
    }

    private void onCopyAccountClicked(View v) {
        final ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is a fixed prefix plus mvpn, not the template-built account shown on
        // screen.
        final ClipData clip = ClipData.newPlainText("data", "102511234" + this.mvpn);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this.activity, "銀行帳號已複製", Toast.LENGTH_SHORT).show();
    }

    private void onLineClicked(View v) {
        try {
            final String url = "https://line.me/R/ti/p/@example";
            // A malformed URI is only logged, and the tap then does nothing.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            startActivity(intent);
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;

        // With no arguments at all, mvpn stays "". With arguments but no "mvpn" key, it falls back
        // to GlobalState.driverMvpn.
        Bundle args = this.getArguments();
        if (args != null) {
            this.mvpn = args.getString("mvpn", GlobalState.driverMvpn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is recreated on every call, so onViewCreated re-wires all header and button
        // state each time the view is built.
        this.binding = CornerButtonsBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.binding.header.titleText.setText("直接存款或匯款");
        this.binding.header.backButton.setOnClickListener((v) -> this.onBackClicked(v));

        this.binding.header.actionButton.setVisibility(View.VISIBLE);
        this.binding.header.actionButton.setText("問題解答");
        this.binding.header.actionButton.setTextColor(ResourceUtils.getColor(this.getContext(), R.color.MediumBlue));
        this.binding.header.actionButton.setOnClickListener((v) -> this.onFaqClicked(v));

        // The subtitle shows the mvpn resolved in onAttach, which stays empty when the fragment
        // had no arguments.
        this.binding.subtitleView.setText("充值帳號: " + this.mvpn);

        final String account = this.buildAccountNumber();
        final String msg = this.buildTransferMessage(account);
        this.binding.titleView.setText(msg);

        this.binding.firstButton.setOnClickListener((v) -> this.onMapClicked(v));

        // The copy-account button is hidden, so its listener cannot be reached while the view
        // stays as set up here.
        this.binding.secondButton.setVisibility(View.GONE);
        this.binding.secondButton.setOnClickListener((v) -> this.onCopyAccountClicked(v));

        this.binding.thirdButton.setOnClickListener((v) -> this.onLineClicked(v));
    }
}
