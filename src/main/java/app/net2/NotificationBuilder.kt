package app.net2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import app.support.NotificationHelper
import B.k_2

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
        return k_2.e_2(context)
            .h(pendingIntent)
            .u(R.drawable.getwork_noti_24)
            .j(title)
            .i(content)
            .r(isLarge)
            .e(isKeep)
            .k(2)
            .g(ResourceUtils.getColor(context, R.color.clr_main))
            .s(2)
            .v(soundUri)
            .b()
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
