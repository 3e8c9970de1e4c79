/*
 * Holds a loading screen until every startup step is done, then opens MainActivity with the
 * incoming extras and finishes. onCreate starts the steps side by side: a text-to-speech data
 * check, location permission requests, a bind to the task manager service, a network probe and a
 * batch of background tasks. Each step reports back through its own callback, which sets a flag
 * and calls launchMainIfReady. That method opens the main screen only when all the flags are set,
 * and mainLaunched keeps it from doing so twice. The permission flow asks for fine location first
 * and for background location only once fine location is held, and onResume shows a dialog while a
 * grant is still missing.
 */
package com.zalsalix.onedrv.onedrive;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DayNotifyTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DiscountTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.GaiPaiTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PhoneServiceTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.MidZoneLoadTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.VersionCheckTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ZoneListLoadTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ServiceListLoadTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AnnouncementTask;
import com.zalsalix.onedrv.onedrive.services.SocketService;

import app.dialog.PermissionDeniedDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadServiceActivity extends androidx.appcompat.app.AppCompatActivity {

    private final String tag = LoadServiceActivity.class.getSimpleName();

    private android.app.Dialog loadingDialog;

    private Context appContext;

    /**
     * Shared by every permission request here; onRequestPermissionsResult matches it as the
     * literal 70.
     */
    private final int permissionRequestCode = 70;

    /**
     * Startup flags, each set only to true once its step reports in, and read together by
     * launchMainIfReady.
     */
    private boolean serviceBound = false;
    private boolean ttsReady = false;

    /**
     * Set once a permission result is handled with no background request left to make; until then
     * onResume tries to launch instead of showing the denial dialog.
     */
    private boolean permissionsRequested = false;
    private boolean locationGranted = false;
    private boolean backgroundLocationGranted = false;
    private boolean audioGranted = false;
    /**
     * Limits the background location request to one retry; after a second denial the dialog is
     * shown instead.
     */
    private boolean backgroundPermissionRequested = false;

    private boolean networkReady = false;
    private boolean mainLaunched = false;

    /**
     * Extras of the starting intent, handed on to MainActivity; stays null when the intent carried
     * none.
     */
    private android.os.Bundle extras = null;

    /**
     * Lets each startup task report completion without a reference to this activity.
     */
    public interface TaskFinishedCallback {
        void onTaskDone();
    }

    /**
     * Passed to the application's bindTaskManager so that a finished bind is reported back here.
     */
    public interface ServiceReadyCallback {
        void onServiceBound();
    }

    /**
     * Both the response path and the failure path mark the network ready when hasResponseData is
     * true. A failed call can therefore still satisfy the network step; one that made no
     * connection is tried again.
     */
    private void checkNetwork() {
        final OkHttpClient client = app.net2.HttpUtils.createClient(5000L);
        final network.ResponseCollector collector = new network.ResponseCollector();

        client.newCall(collector.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The pool is read before the response is stored. OkHttp runs this callback on a
                // background thread, which is why launchMainIfReady is synchronized.
                boolean anyResponse = hasResponseData(client);
                collector.store(appContext, response);
                if (anyResponse) {
                    networkReady = true;
                    launchMainIfReady();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (hasResponseData(client)) {
                    networkReady = true;
                    launchMainIfReady();
                } else {
                    // No connection was made, as when offline: the check is made again 5 s later
                    // while this screen is up.
                    new android.os.Handler(getMainLooper()).postDelayed(() -> {
                        // isDestroyed ends the retry chain once the activity is gone, for example
                        // after launchMainIfReady calls finish.
                        if (!isDestroyed()) checkNetwork();
                    }, 5000);
                }
            }
        });
    }

    private boolean hasResponseData(OkHttpClient client) {
        // True when the pool holds any connection, active or idle. When offline, both counts are 0
        // and the result is false.
        return (client.connectionPool().connectionCount() != 0 || client.connectionPool().idleConnectionCount() != 0);
    }

    private void checkLocationPermissions() {
        // Grants are read again on every call, so a change made in system settings is picked up
        // when onResume calls this.
        locationGranted = (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            backgroundLocationGranted = (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            // Below Android 10 there is no separate background location permission, so it counts
            // as granted.
            backgroundLocationGranted = true;
        }
        // Audio is marked granted without a check, so requestRuntimePermissions, called after
        // this, leaves RECORD_AUDIO out.
        audioGranted = true;
    }

    // Opens the main screen once every startup step has finished.
    private synchronized void launchMainIfReady() {
        // Eight conditions must hold. Any step that never reports, such as a task that never calls
        // its callback, keeps this screen up. mainLaunched is set before anything else, so a
        // second caller on another thread falls through.
        if (!mainLaunched && ttsReady && serviceBound && backgroundLocationGranted && locationGranted && audioGranted && tasksFinished && networkReady) {
            mainLaunched = true;
            chat.MqttManager.getInstance();
            // Posts a system VIDEO_UPDATE command with an empty payload on the default EventBus
            // before the main screen starts.
            org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.EventMessage(app.net2.JsonMessages.buildCommand("system", "VIDEO_UPDATE", "")));
            android.content.Intent mainIntent = new android.content.Intent(this, MainActivity.class);
            if (extras != null) {
                mainIntent.putExtras(extras);
            }
            startActivity(mainIntent);
            // finish takes this screen off the back stack, and onDestroy then dismisses the
            // loading dialog.
            finish();
        }
    }

    private void onServiceBound() {
        serviceBound = true;
        launchMainIfReady();
    }

    private void onTaskFinished() {
        synchronized (finishedTaskCount) {
            finishedTaskCount++;
            Log.d("LOAD_ASYNC_TASK", "TaskList size:" + tasks.size() + "\tFinish Task:" + finishedTaskCount);
            // With the 19 listed tasks, the 19th call sets tasksFinished. LocationSyncTask is not
            // in the list and is not waited for.
            if (tasks.size() == finishedTaskCount) {
                tasksFinished = true;
                launchMainIfReady();
            }
        }
    }

    private final TaskFinishedCallback taskCallback = new TaskFinishedCallback() {
        @Override
        public void onTaskDone() {
            onTaskFinished();
        }
    };

    ServiceReadyCallback serviceCallback = new ServiceReadyCallback() {
        @Override
        public void onServiceBound() {
            LoadServiceActivity.this.onServiceBound();
        }
    };

    /**
     * Raw list of the startup tasks; its size is the count that onTaskFinished waits for.
     */
    ArrayList tasks = new ArrayList<>();
    Integer finishedTaskCount = 0;
    boolean tasksFinished = false;

    private void startAsyncTasks() {
        // The counter and the list are reset before the list is filled, so the count matches only
        // this batch.
        finishedTaskCount = 0;
        tasks.clear();
        tasks.add(new app.payment.QrPaymentTask(appContext, taskCallback));
        tasks.add(new app.driver.net.AdLoadTask(appContext, taskCallback));
        tasks.add(new app.advertising.AdvertisingFetchTask(appContext, taskCallback));
        tasks.add(new DayNotifyTask(appContext, taskCallback));
        tasks.add(new ZoneListLoadTask(appContext, taskCallback));
        tasks.add(new MidZoneLoadTask(appContext, taskCallback));
        tasks.add(new paymentconfig.ConfigLoadTask(appContext, taskCallback));
        tasks.add(new AnnouncementTask(appContext, taskCallback));
        tasks.add(new VersionCheckTask(appContext, taskCallback));
        tasks.add(new settings.SettingsLoadTask(appContext, taskCallback));
        tasks.add(new PhoneServiceTask(appContext, taskCallback));
        tasks.add(new DiscountTask(appContext, taskCallback));
        tasks.add(new app.transit.LoadServiceTask(appContext, taskCallback));
        tasks.add(new transit.TransitLoadTask(appContext, taskCallback));
        tasks.add(new GaiPaiTask(appContext, taskCallback));
        tasks.add(new app.spot.SpotZoneLoadTask(appContext, taskCallback));
        tasks.add(new zone.lookup.LoginTask(appContext, taskCallback));
        tasks.add(new phonebook.PhoneBookDownloadTask(appContext, taskCallback));
        tasks.add(new ServiceListLoadTask(appContext, taskCallback));

        // Runs on AsyncTask's default executor and is never counted toward tasksFinished.
        new location.LocationSyncTask(appContext).execute();

        // Each task gets its own single-thread executor, so all of them run at once rather than in
        // turn. shutdown only refuses new work and lets the running task finish.
        for (int i = 0; i < tasks.size(); i++) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            ((android.os.AsyncTask) tasks.get(i)).executeOnExecutor(executor, new String[0]);
            executor.shutdown();
        }
    }

    private void requestBackgroundLocation() {
        // Asked for on its own, and only after fine location is held.
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    private void requestRuntimePermissions() {
        // Lists only the missing grants; every request here uses request code 70.
        ArrayList<String> permissions = new ArrayList<>();
        if (!audioGranted) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!locationGranted) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
    }

    private void showPermissionDialog() {
        // Passes the current location and audio grants to the dialog.
        new PermissionDeniedDialog(this, locationGranted, audioGranted).show();
    }

    private void updateLocationGrant(String[] permissions, int[] results) {
        // An interrupted request returns empty arrays, and then nothing changes. Grants are only
        // ever set to true here, never cleared.
        if(permissions.length == 0) return;
        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    results[i] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
            }
        }
    }

    private void updateAudioGrant(String[] permissions, int[] results) {
        // Same scan as updateLocationGrant, for RECORD_AUDIO.
        if(permissions.length == 0) return;
        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) &&
                    results[i] == PackageManager.PERMISSION_GRANTED) {
                audioGranted = true;
            }
        }
    }

    private void updateBackgroundGrant(String[] permissions, int[] results) {
        // Same scan, for ACCESS_BACKGROUND_LOCATION.
        if(permissions.length == 0) return;
        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                    results[i] == PackageManager.PERMISSION_GRANTED) {
                backgroundLocationGranted = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1005 is the code passed to checkTtsData in onCreate. The TTS step counts as done
        // whatever resultCode is, once initTts has received it.
        if (requestCode == 1005) {
            app.net2.SpeechHelper.initTts(this, resultCode);
            ttsReady = true;
            launchMainIfReady();
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logging.Logger2.info("LoadService Creating");
        setContentView(R.layout.activity_loading);

        android.content.Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            extras = intent.getExtras();
        }
        // A non-empty "page" extra sets three static MainActivity flags to true and turns big data
        // off before any other startup step runs.
        if (extras != null && !extras.getString("page", "").isEmpty()) {
            MainActivity.rateDialogShown = true;
            MainActivity.announcementShown = true;
            MainActivity.dailyMessageShown = true;
            app.state.GlobalState.setBigDataEnabled(false);
        }

        appContext = getApplicationContext();
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> lstActivities = pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // If no activity answers ACTION_CHECK_TTS_DATA, the TTS step is marked done at once.
        // Otherwise it waits for onActivityResult with 1005.
        if (lstActivities.isEmpty() == false) {
            app.net2.SpeechHelper.checkTtsData(this, 1005);
        } else {
            ttsReady = true;
        }

        checkLocationPermissions();
        // Fine location and audio come first. Background location is asked for here only when both
        // are already held; otherwise it is asked after their result.
        if (!(locationGranted && audioGranted)) {
            requestRuntimePermissions();
        } else if (!backgroundLocationGranted) {
            requestBackgroundLocation();
        }

        ((MainApplication) appContext).setupNotifications();
        ((MainApplication) appContext).startTaskManager();
        ((MainApplication) appContext).startBleService();

        Log.d(tag, "binding service");
        ((MainApplication) appContext).bindTaskManager(serviceCallback);

        app.net2.DisplayDensity.init(this);

        // Stays on screen until onDestroy dismisses it.
        loadingDialog = loading.DialogFactory.createLoadingDialog(this);
        loadingDialog.show();

        // The network probe and the tasks start last, after the bind request, and their callbacks
        // may arrive in any order.
        checkNetwork();

        startAsyncTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches permissionRequestCode. The arrays hold only the permissions asked for in
            // that request.
            case 70:
                updateLocationGrant(permissions, grantResults);
                updateAudioGrant(permissions, grantResults);
                updateBackgroundGrant(permissions, grantResults);

                // Example: fine location is granted and background is denied on the first ask, so
                // background is asked once more. If it is denied again, the next branch shows the
                // dialog.
                if (locationGranted && !backgroundLocationGranted && !backgroundPermissionRequested) {
                    backgroundPermissionRequested = true;
                    requestBackgroundLocation();
                } else if (locationGranted && !backgroundLocationGranted) {
                    showPermissionDialog();
                } else {
                    permissionsRequested = true;
                    if (locationGranted && audioGranted) {
                        // The socket service starts here only when both grants are held and its
                        // static isRunning flag is false.
                        if (!SocketService.isRunning) {
                            ((MainApplication) appContext).startSocketService();
                        }
                    } else {
                        showPermissionDialog();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLocationPermissions();
        // Before any permission result is handled, permissionsRequested is false, so a resume just
        // tries to launch. After that, the dialog appears again on each resume while any grant is
        // missing.
        if ((locationGranted && audioGranted && backgroundLocationGranted) || !permissionsRequested) {
            launchMainIfReady();
        } else {
            showPermissionDialog();
        }
    }
}
