/*
 * Shows a payment outcome from the payResult and payResultMsg arguments. On failure it offers
 * retry, which asks the application's DphTaskManager to restart dispatch, a scan-payment button
 * and a help link. On success only a completion button remains. onPrimaryClicked routes the left
 * button by originMeterCash, payResult and isOffset, forwarding args. Help images load through
 * HelpPicTask on a class-wide single-thread executor and come back through HelpCallback.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ActionPanelBinding;

import app.driver.net.HelpPicTask;

import app.net2.ResourceUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.MessageDialogs;
import app.dialog.PhotoDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DphPaymentResultFragment extends PaymentBaseFragment {
    /**
     * Shared by all instances, so help requests run one at a time in submission order.
     */
    private static final ExecutorService HELP_EXECUTOR = Executors.newSingleThreadExecutor();

    private Context context;
    private DphTaskManager taskManager;

    private boolean payResult;
    private String payResultMsg;
    private String dialogType;
    private boolean isOffset;

    private ActionPanelBinding binding;
    private Bundle args;

    /**
     * Absent booleans read as false, so a missing payResult is shown as a failure; dialogType
     * defaults to an empty string.
     */
    private void readArguments() {
        payResult = args.getBoolean( "payResult" );
        payResultMsg = args.getString("payResultMsg");
        dialogType = args.getString( "dialogType", "" );
        isOffset = args.getBoolean( "isOffset" );
    }

    /**
     * Its button is visible only on failure. It calls startDispatchThread(false) on the shared
     * task manager and stays on this screen.
     */
    private void onRetryClicked( View v ) {
        taskManager.startDispatchThread( false );
    }

    /**
     * Check order matters: a missing originMeterCash, read as -1, wins over the result. Example:
     * payResult true, isOffset true and originMeterCash 120 go to OffsetSuccessFragment. With no
     * originMeterCash they go to PaymentAmountIncomeFragment. A failure with originMeterCash set
     * goes to PaymentProcessingFragment.
     */
    private void onPrimaryClicked( View v ) {
        NavController navController = NavHostFragment.findNavController( DphPaymentResultFragment.this );

        int originMeterCash = args.getInt( "originMeterCash", -1 );

        if ( originMeterCash == -1 ) {
            // Removing the key from the fragment's own arguments bundle means the next screen
            // reads isOffset as absent, hence false.
            args.remove( "isOffset" );
            navController.navigate(R.id.PaymentAmountIncomeFragment, args);
        }
        else if ( payResult && isOffset ) {
            args.remove( "isOffset" );
            navController.navigate(R.id.OffsetSuccessFragment, args);
        }
        else if ( payResult ) {
            popFragment();
        }
        else {
            navController.navigate( R.id.PaymentProcessingFragment, args );
        }
    }

    private static class HelpCallback implements AsyncResultCallback {
        final DphPaymentResultFragment fragment;

        HelpCallback( DphPaymentResultFragment fragment ) {
            this.fragment = fragment;
        }

        /**
         * Shows a fixed message; the failure details passed in are not displayed.
         */
        public void showNoHelpError( ArrayList fileUrls, String state, String messageTicker, Exception e ) {
            MessageDialogs.showMessage(fragment.context, "幫助", "目前暫無資訊" ).show();
        }

        private void showHelpDialog( ArrayList fileUrls ) {
            android.app.Dialog photoDialog = PhotoDialog.showImageGallery( fragment.context, fileUrls );
            photoDialog.show();
        }

        /**
         * An empty list or a detached fragment shows nothing, and posting to the main looper
         * builds the dialog on the UI thread.
         */
        public void postHelpDialog( ArrayList fileUrls ) {
            // check whether the fragment still alive
            if ( fileUrls.size() != 0 && fragment.isAdded() ) {
                new Handler( Looper.getMainLooper() ).post( () -> showHelpDialog( fileUrls ) );
            }
        }

        @Override
        public void onSuccess( Object result ) {
            postHelpDialog( ( ArrayList ) result );
        }

        @Override
        public void onFailure( Object result, String state, String messageTicker, Exception e ) {
            showNoHelpError( ( ArrayList ) result, state, messageTicker, e );
        }
    }

    /**
     * Each tap submits a new HelpPicTask to the class-wide executor.
     */
    private void onHelpClicked( View v ) {
        HelpPicTask task = new HelpPicTask( new HelpCallback( DphPaymentResultFragment.this ) );
        task.executeOnExecutor( HELP_EXECUTOR, new String[0] );
    }

    @Override
    public void onAttach( @NonNull Context context ) {
        super.onAttach( context );

        this.context = context;
        taskManager = ( ( MainApplication ) context.getApplicationContext() ).getTaskManager();

        args = getArguments();
        readArguments();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        binding = ActionPanelBinding.inflate( inflater, container, false );
        return binding.getRoot();
    }

    @Override
    public void onViewCreated( @NonNull View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        binding.footer.actionButton.setText("交易結果");
        binding.footer.backButton.setVisibility( View.INVISIBLE );

        binding.labelThree.setText( payResult ? "交易成功" : "交易失敗");
        // Success shows the message alone, while failure appends a hint to switch payment method.
        binding.labelTwo.setText(
                payResult ?
                        payResultMsg :
                        payResultMsg + "\n\n改用現金或掃QR碼支付，請按改用現金或掃碼支付"
        );

        binding.rightButton.setVisibility( payResult ? View.GONE : View.VISIBLE );
        binding.rightButton.setText("重試一次");
        binding.rightButton.setOnClickListener( this::onRetryClicked );

        // Text and both colours switch with the result, and onPrimaryClicked handles both states.
        binding.leftButton.setText( payResult ? "完成" : "改用掃碼支付");
        binding.leftButton.setTextColor( ResourceUtils.getColor( context, payResult ? R.color.done_button_text : R.color.colorPrimaryDark ) );
        binding.leftButton.setBackgroundColor( ResourceUtils.getColor( context, payResult ? R.color.green_500 : R.color.scan_button_background ) );
        binding.leftButton.setOnClickListener( this::onPrimaryClicked );

        // The help link is hidden on success and whenever dialogType is "qrCode".
        binding.leftLabel.setVisibility( dialogType.equals( "qrCode" ) || payResult ? View.GONE : View.VISIBLE );
        binding.leftLabel.setOnClickListener( this::onHelpClicked );
    }
}
