/*
 * Builds the app's notifications with a shared small icon, accent colour, title, text, tap intent
 * and sound. buildNotification uses a plain NotificationCompat builder and adds maximum priority
 * and default vibration. buildNotificationWithChannel starts from NotificationHelper.createBuilder
 * and sets the given channel id, but sets no priority or defaults.
 */
package app.net2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import app.support.NotificationHelper
import com.zalsalix.onedrv.onedrive.R

object NotificationBuilder {

    fun buildNotification(
        context: Context,
        title: String,
        content: String,
        ongoing: Boolean,
        autoCancel: Boolean,
        pendingIntent: PendingIntent?,
        soundUri: Uri?

    ): Notification {
        // This context-only builder sets no channel id, unlike buildNotificationWithChannel.
        return NotificationCompat.Builder(context)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.getwork_noti_24)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setColor(ResourceUtils.getColor(context, R.color.clr_main))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(soundUri)
            .build()
    }


    /**
     * ongoing and autoCancel pass straight through. With no priority set here, on Android 8 and
     * later the channel's own importance decides how the notification is shown.
     */
    fun buildNotificationWithChannel(
        context: Context,
        title: String,
        content: String,
        channelId: String,
        ongoing: Boolean,
        autoCancel: Boolean,
        pendingIntent: PendingIntent?,
        soundUri: Uri?
        
    ): Notification {
        // The builder starts with channel "getWork", but setChannelId(channelId) below replaces
        // it, so the passed channelId decides the channel. autoCancel = true lets a tap dismiss the
        // notification.
        return NotificationHelper.createBuilder(context, "getWork")

            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.getwork_noti_24)
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setColor(ResourceUtils.getColor(context, R.color.clr_main))
            .setContentIntent(pendingIntent)
            .setChannelId(channelId)
            .setSound(soundUri)
            .build()
    }
}
