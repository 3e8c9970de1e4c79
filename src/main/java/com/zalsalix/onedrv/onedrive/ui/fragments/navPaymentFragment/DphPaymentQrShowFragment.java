/*
 * Shows a payment QR code for the entry whose qrCodeId is in the "inputJson" argument, looked up
 * in GlobalState.connectionManager during onAttach. onViewCreated fills the caption and buttons
 * from that GeneratorItem, then requests the code. When execType is "polling", a PaymentTask
 * returns a wallet id and QrStatusTask is polled until it settles. Otherwise a QrCodeTask returns
 * the QR data directly. Both paths end in showQrCode, and the primary button runs a PayGatewayTask
 * whose callback resets the task manager's paid state and leaves the screen. The same args bundle
 * is forwarded to every destination reached from here.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.SegmentedOptionsBinding;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PayGatewayTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;

import app.payment.PaymentTask;
import app.payment.QrCodeTask;
import app.payment.QrResult;
import app.payment.QrStatusTask;

import app.pay.model.GeneratorItem;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import logging.Logger2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 進入本頁後要顯示 QRCode 的內容物
 */
public class DphPaymentQrShowFragment extends PaymentBaseFragment {
    private Context              context;
    private Bundle               args;
    private int                  amount;
    private int                  calcCash;
    private int                  originMeterCash;
    private DphTaskManager       taskManager;
    /**
     * Null until readArguments finds the entry. onViewCreated returns early while it is null, and
     * every listener and task that dereferences it is set up after that check.
     */
    private GeneratorItem        payInfo;
    private JSONObject           inputJson;
    private SegmentedOptionsBinding binding;

    /**
     * Needs args, which onAttach sets just before. Unparsable JSON, a missing qrCodeId or an id
     * with no stored entry all call popFragment and leave payInfo null. Missing int keys read as
     * 0.
     */
    private void readArguments() {
        amount          = args.getInt( "amount" );
        calcCash        = args.getInt( "calcCash" );
        originMeterCash = args.getInt( "originMeterCash" );

        try {
            inputJson = new JSONObject( args.getString( "inputJson" ) );
            String qrCodeId = inputJson.getString( "qrCodeId" );
            payInfo   = (GeneratorItem) GlobalState.connectionManager.getItem( qrCodeId );
            if ( payInfo == null ) {
                popFragment();
            }
        }
        catch ( JSONException e ) {
            // input JSON is invalid or lacks qrCodeId
            popFragment();
        }
    }

    /**
     * The alert title wins over the enter title, and the screen just closes when both are empty.
     * Example: titleAlert "" with a non-empty titleEnter goes to QrEnterFragment.
     */
    private void onConfirmClicked( View v ) {
        NavController navController = NavHostFragment.findNavController( DphPaymentQrShowFragment.this );

        if ( payInfo.titleAlert.length() != 0 ) {
            navController.navigate( R.id.QrAlertFragment, args );
        }
        else if ( payInfo.titleEnter.length() != 0 ) {
            navController.navigate( R.id.QrEnterFragment, args );
        }
        else {
            popFragment();
        }
    }

    /**
     * Bound to the first option, receiving the descShow text prepared in onViewCreated.
     */
    private void showAmountText( String text, View v ) {
        binding.captionText.setText( text );
    }

    /**
     * Bound to the second option, receiving the descShowEn text.
     */
    private void showOffsetText( String text, View v ) {
        binding.captionText.setText( text );
    }

    /**
     * Runs the close request on a fresh single-thread executor. shutdown right after submission
     * still lets the queued task run and lets the thread end once it finishes. Results go to
     * closeCallback.
     */
    private void runCloseTask( View v ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new PayGatewayTask( closeCallback )
                .executeOnExecutor( executor, new String[0] );
        executor.shutdown();
    }

    /**
     * Opens the same bitmap that the icon shows, inside a PreviewDialog.
     */
    private void showQrDialog( Bitmap bitmap, View v ) {
        PreviewDialog previewDialog = new PreviewDialog( getContext() );
        previewDialog.setImage( bitmap );
        previewDialog.show();
    }

    /**
     * An empty string means nothing is pending. A payment failure sets timeoutCommand here so that
     * onResume can repeat the navigation if the failure arrived while the fragment was not added.
     */
    private String pendingResult = "";

    /**
     * Receives the QrCodeTask result on the non-polling path; a success carries the QR payload
     * string.
     */
    private final AsyncResultCallback paymentCallback = new AsyncResultCallback() {
        @Override
        public void onSuccess( Object result ) {
            handleSuccess( ( String ) result );
        }

        @Override
        public void onFailure( Object result, String state, String messageTicker, Exception e ) {
            handleError( ( String ) result, state, messageTicker, e );
        }

        // Every failure leads to the timeout screen. findNavController needs an added fragment, so
        // otherwise the command is parked in pendingResult for onResume.
        public void handleError( String stateId, String stateName, String messageTicker, Exception e ) {
            if ( isAdded() ) {
                NavController navController = NavHostFragment.findNavController( DphPaymentQrShowFragment.this );
                navController.navigate( R.id.QrTimeoutFragment, args );
            }
            else {
                pendingResult = timeoutCommand;
            }
        }

        public void handleSuccess( String qrCodeData ) {
            showQrCode( qrCodeData );
        }
    };

    /**
     * Encodes the payload as a 200 by 200 QR bitmap and makes it tappable for preview. On
     * WriterException the trace is printed and the icon keeps whatever it showed before.
     */
    private void showQrCode( String qrCodeData ) {
        try {
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap( qrCodeData, BarcodeFormat.QR_CODE, 200, 200 );
            binding.icon.setImageBitmap( bitmap );
            binding.icon.setOnClickListener( v -> showQrDialog( bitmap, v ) );
        }
        catch ( WriterException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Success and failure both reset the paid state and pop, so the screen closes after the button
     * whatever the gateway answers; failure also logs the state name, ticker and exception.
     */
    private AsyncResultCallback closeCallback = new AsyncResultCallback() {
        @Override
        public void onSuccess( Object result ) {
            handleSuccess( ( String ) result );
        }

        @Override
        public void onFailure( Object result, String state, String messageTicker, Exception e ) {
            handleError( ( String ) result, state, messageTicker, e );
        }

        public void handleError( String stateId, String stateName, String messageTicker, Exception e ) {
            Logger2.log( stateName );
            Logger2.log( messageTicker );
            Logger2.logException( e );

            taskManager.resetPaidState();

            popFragment();
        }

        public void handleSuccess( String result ) {
            taskManager.resetPaidState();

            popFragment();
        }
    };

    /**
     * Handles each QrStatusTask answer. A success shows its QR code, and a waiting result starts
     * another query with the wallet id from that same result. Polling continues until a success, a
     * non-waiting status or a task failure; the last two show an error dialog and close.
     */
    private final AsyncTaskCallback queryCallback = new AsyncTaskCallback() {
        @Override
        public void onSuccess( Object result ) {
            handlePollResponse( ( QrResult ) result );
        }

        @Override
        public void onFail( String error ) {
            MessageDialogs.showMessage( context, "錯誤提示", "後台無法取得資料" ).show();
            popFragment();
        }

        public void handlePollResponse( QrResult result ) {
            if ( result.isSuccess() ) {
                showQrCode( result.getQrCode() );
            }
            else if ( result.isWaiting() ) {
                runQuery( payInfo.pollUrl, result.getWalletId() );
            }
            else {
                MessageDialogs.showMessage( context, "錯誤提示", "後台無法取得資料" ).show();
                popFragment();
            }
        }
    };

    /**
     * First stage of the polling path: the PaymentTask success value is used as the wallet id for
     * runQuery, and a failure shows the error dialog and closes.
     */
    private final AsyncTaskCallback pollCallback = new AsyncTaskCallback() {
        @Override
        public void onSuccess( Object result ) {
            handleResponse( ( String ) result );
        }

        @Override
        public void onFail( String error ) {
            MessageDialogs.showMessage( context, "錯誤提示", "後台無法取得資料" ).show();
            popFragment();
        }

        public void handleResponse( String result ) {
            // result is wallet id
            runQuery( payInfo.pollUrl, result );
        }
    };

    /**
     * Each call creates a new QrStatusTask bound to queryCallback, which may call back here,
     * forming the poll chain.
     */
    private void runQuery( String pollUrl, String walletId ) {
        // send out async task to poll
        QrStatusTask queryTask = new QrStatusTask( context, pollUrl, walletId, queryCallback );
        queryTask.execute();
    }

    /**
     * Caches the context and the application's DphTaskManager, then reads arguments. This runs
     * before onCreateView and onViewCreated, so payInfo is settled before the view is set up.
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
        binding = SegmentedOptionsBinding.inflate( inflater, container, false );
        return binding.getRoot();
    }

    /**
     * Replays navigation that was deferred while the fragment was not added, clearing
     * pendingResult first so it fires once. timeoutCommand goes to the timeout screen with args,
     * while bh5Command goes to PayDrvLoginFragment without arguments.
     */
    @Override
    public void onResume() {
        super.onResume();
        NavController navController = NavHostFragment.findNavController(DphPaymentQrShowFragment.this);

        if ( pendingResult.equals( timeoutCommand ) ) {
            pendingResult = "";
            navController.navigate( R.id.QrTimeoutFragment, args );
        }
        else if ( pendingResult.equals( bh5Command ) ) {
            pendingResult = "";
            navController.navigate( R.id.PayDrvLoginFragment );
        }
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        if ( payInfo == null ) {
            return;
        }

        binding.footer.rightButton.setText( payInfo.titleShow );
        binding.footer.leftButton.setOnClickListener( this::onConfirmClicked );

        // Amount beyond the item's max, floored at 0: amount 500 with max 300 gives 200, and
        // amount 100 with max 300 gives 0.
        int requestAmt = Math.max( amount - payInfo.max, 0 );
        // The combined token must be replaced first. Otherwise the single-token passes would turn
        // it into "500-300" instead of the computed 200. replaceAll takes regular expressions, but
        // % and - are literal here.
        String chText  = payInfo.descShow.replaceAll( "%%enter%%-%%max%%", String.valueOf( requestAmt ) )
                                  .replaceAll( "%%max%%",   String.valueOf( payInfo.max ) )
                                  .replaceAll( "%%enter%%", String.valueOf( amount ) );
        String enText  = payInfo.descShowEn.replaceAll( "%%enter%%-%%max%%", String.valueOf( requestAmt ) )
                                  .replaceAll( "%%max%%",   String.valueOf( payInfo.max ) )
                                  .replaceAll( "%%enter%%", String.valueOf( amount ) );

        // en labels are blank, hide options
        binding.optionGroup.setVisibility( payInfo.descShowEn.length() == 0 ? View.GONE : View.VISIBLE );
        // The first option starts checked to match the caption, which is set from chText just
        // below.
        binding.firstOption.setChecked( true );
        binding.firstOption.setOnClickListener( v -> showAmountText( chText, v ) );
        binding.secondOption.setOnClickListener( v -> showOffsetText( enText, v ) );

        binding.captionText.setText( chText );
        // The label depends on whether titleEnter is empty; the same field decides in
        // onConfirmClicked whether QrEnterFragment is reached.
        binding.primaryButton.setText( payInfo.titleEnter.equals( "" ) ? "返回" : "已收款並返回" );
        binding.primaryButton.setOnClickListener( this::runCloseTask );

        String qrText = payInfo.apiQrGen;

        // Only the exact execType "polling" takes the two-stage wallet-id path; any other value
        // uses the direct QR request.
        if ( payInfo.execType.equals( "polling" ) ) {
            PaymentTask paymentTask = new PaymentTask( context, qrText, String.valueOf( amount ), payInfo.sourceId, pollCallback, null );
            paymentTask.execute();
        }
        else {
            QrCodeTask qrCodeTask = new QrCodeTask( context, qrText, String.valueOf( amount ), payInfo.sourceId, paymentCallback, null );
            qrCodeTask.execute();
        }
    }
}
