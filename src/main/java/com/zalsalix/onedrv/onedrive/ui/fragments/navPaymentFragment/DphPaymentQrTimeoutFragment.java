/*
 * Shows a fixed timeout message with three actions. Retry navigates to QrNotificationFragment and
 * the scan button to ScanPurpleFragment, both passing the received args on. Tapping leftLabel
 * fetches help images with HelpPicTask on a class-wide executor. HelpCallback then holds the
 * fragment to reach its context, check isAdded and show a gallery or a fixed message.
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

public class DphPaymentQrTimeoutFragment extends PaymentBaseFragment {
    /**
     * One worker thread serves every instance of this class, so help requests from repeated taps
     * run one after another in submission order.
     */
    private static final ExecutorService HELP_EXECUTOR = Executors.newSingleThreadExecutor();
    private Context context;
    private DphTaskManager taskManager;
    private String dialogType;
    private ActionPanelBinding binding;
    private Bundle args;

    /**
     * Requires args from onAttach; dialogType falls back to an empty string when the key is
     * absent.
     */
    private void readArguments() {
        dialogType = args.getString( "dialogType", "" );
    }

    private void onRetryClicked( View v ) {
        NavController navController = NavHostFragment.findNavController( DphPaymentQrTimeoutFragment.this );
        navController.navigate( R.id.QrNotificationFragment, args );
    }

    private void onScanPayClicked( View v ) {
        NavController navController = NavHostFragment.findNavController( DphPaymentQrTimeoutFragment.this );
        navController.navigate( R.id.ScanPurpleFragment, args );
    }

    /**
     * Static, so it keeps only the explicit fragment reference passed in, yet as a nested class it
     * can still read the fragment's private context.
     */
    private static class HelpCallback implements AsyncResultCallback {
        final DphPaymentQrTimeoutFragment fragment;

        HelpCallback( DphPaymentQrTimeoutFragment fragment ) {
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
         * An empty list or a detached fragment shows nothing. The dialog is posted to the main
         * looper so it is built on the UI thread, whichever thread delivers the result.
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
     * Each click starts a new task on one shared single-thread executor.
     */
    private void onHelpClicked( View v ) {
        HelpPicTask task = new HelpPicTask( new HelpCallback( DphPaymentQrTimeoutFragment.this ) );
        task.executeOnExecutor( HELP_EXECUTOR, new String[0] );
    }

    /**
     * Caches the context and the application's task manager, then reads arguments, before any view
     * exists.
     */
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

        // All texts are fixed, so nothing on this screen depends on the arguments. INVISIBLE hides
        // the back button but keeps its layout space.
        binding.footer.actionButton.setText("交易結果");
        binding.footer.backButton.setVisibility( View.INVISIBLE );

        binding.labelThree.setText("交易逾時");
        binding.labelTwo.setText("改用現金或掃QR碼支付，請按改用現金或掃碼支付");

        binding.rightButton.setVisibility( View.VISIBLE );
        binding.rightButton.setText("重試一次");
        // Navigation only; the retry screen gets the same args this screen received.
        binding.rightButton.setOnClickListener( this::onRetryClicked );

        binding.leftButton.setText("改用掃碼支付");
        binding.leftButton.setTextColor( ResourceUtils.getColor( context, R.color.colorPrimaryDark ) );
        binding.leftButton.setBackgroundColor( ResourceUtils.getColor( context, R.color.scan_button_background ));
        binding.leftButton.setOnClickListener( this::onScanPayClicked );

        // The help link is always clickable here; each tap submits a new task to the shared
        // executor.
        binding.leftLabel.setOnClickListener( this::onHelpClicked );
    }
}
