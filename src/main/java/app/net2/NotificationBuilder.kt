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
        isLarge: Boolean,
        isKeep: Boolean,
        pendingIntent: PendingIntent?,
        soundUri: Uri?

    ): Notification {
        return NotificationCompat.Builder(context)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.getwork_noti_24)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(isLarge)
            .setAutoCancel(isKeep)
            .setDefaults(2)
            .setColor(ResourceUtils.getColor(context, R.color.clr_main))
            .setPriority(2)
            .setSound(soundUri)
            .build()
    }


    fun buildNotificationWithChannel(
        context: Context,
        title: String,
        content: String,
        channelId: String,
        isLarge: Boolean,
        isKeep: Boolean,
        pendingIntent: PendingIntent?,
        soundUri: Uri?
        
    ): Notification {
        // The builder starts with channel "getWork", but setChannelId(channelId) below replaces
        // it, so the passed channelId decides the channel. isLarge drives setOngoing and isKeep
        // drives setAutoCancel, so isKeep = true lets a tap dismiss the notification.
        return NotificationHelper.createBuilder(context, "getWork")

            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.getwork_noti_24)
            .setOngoing(isLarge)
            .setAutoCancel(isKeep)
            .setColor(ResourceUtils.getColor(context, R.color.clr_main))
            .setContentIntent(pendingIntent)
            .setChannelId(channelId)
            .setSound(soundUri)
            .build()
    }
}
