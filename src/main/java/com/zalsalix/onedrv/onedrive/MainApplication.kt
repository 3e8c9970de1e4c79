package com.zalsalix.onedrv.onedrive

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import app.state.GlobalState
import app.support.ActivityLifecycleTracker
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import com.zalsalix.onedrv.onedrive.services.SocketService
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService

/**
 * The application: starts and binds the dispatch task manager, starts the socket and BLE meter
 * services, owns the notification channels and the keep-alive notification the services run
 * under, and tells whether an activity of the app is in the foreground.
 */
class MainApplication : Application() {

    /** The bound DphTaskManager; null until bindTaskManager has connected. */
    var task: DphTaskManager? = null
        private set

    /** The keep-alive notification; null until setupNotifications or initNotification. */
    var notification: Notification? = null
        private set

    private var serviceReady: LoadServiceActivity.ServiceReadyCallback? = null
    private var bound = false

    private val taskConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            task = (binder as? DphTaskManager.LocalBinder)?.service
            serviceReady?.onServiceBound()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            task = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        GlobalState.resetState()
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    fun getTaskManager(): DphTaskManager? = task

    fun isInForeground(): Boolean = ActivityLifecycleTracker.isInForeground()

    fun startTaskManager() {
        startService(Intent(this, DphTaskManager::class.java))
    }

    fun stopTaskManager() {
        unbindTaskManager()
        stopService(Intent(this, DphTaskManager::class.java))
    }

    /** Binds the task manager; callback runs once it is connected. */
    fun bindTaskManager(callback: LoadServiceActivity.ServiceReadyCallback?) {
        serviceReady = callback
        bound = bindService(Intent(this, DphTaskManager::class.java), taskConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbindTaskManager() {
        if (bound) {
            unbindService(taskConnection)
            bound = false
        }
        task = null
    }

    fun startSocketService() {
        startService(Intent(this, SocketService::class.java))
    }

    fun stopSocketService() {
        stopService(Intent(this, SocketService::class.java))
    }

    fun startBleService() {
        startService(Intent(this, TaxiMeterBleService::class.java))
    }

    /** The meter service is the one that follows the car; it stops with the others at power cut. */
    fun stopLocationService() {
        stopService(Intent(this, TaxiMeterBleService::class.java))
    }

    /** Creates the "getWork" and "lock" channels and the keep-alive notification. */
    fun setupNotifications() {
        val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_WORK, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(CHANNEL_LOCK, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        initNotification()
    }

    fun initNotification() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_LOCK) else Notification.Builder(this)
        notification = builder
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.getwork_noti_24)
            .setOngoing(true)
            .build()
    }

    /** Runs the starting service in the foreground under the keep-alive notification, once it is built. */
    fun postKeepAliveNotification(service: Service) {
        notification?.let { service.startForeground(KEEP_ALIVE_ID, it) }
    }

    fun cancelKeepAliveNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(KEEP_ALIVE_ID)
    }

    fun cancelNotifications() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        notification = null
    }

    /** Forgets the task manager, the keep-alive notification and the session state, as after the task is removed. */
    fun resetState() {
        task = null
        serviceReady = null
        notification = null
        GlobalState.resetState()
    }

    companion object {
        const val CHANNEL_WORK = "getWork"
        const val CHANNEL_LOCK = "lock"
        const val KEEP_ALIVE_ID = 1

        private var instance: MainApplication? = null

        fun getInstance(): MainApplication = instance!!

        fun requireInstance(): MainApplication = instance!!

        fun getContext(): Context = instance!!.applicationContext

        fun getLazyInstance(): Context = instance!!.applicationContext

        fun appContext(): Context = instance!!.applicationContext
    }
}
