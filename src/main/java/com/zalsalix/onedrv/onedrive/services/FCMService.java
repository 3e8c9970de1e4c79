/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into in-app events and
 * system notifications. onMessageReceived copies the data map. It posts a command JSONObject on
 * the EventBus when svcId and msg are present. When title and msg are present, it either posts a
 * jump-tab command (page wait_inspect while ActivityLifecycleTracker reports the foreground) or
 * shows a notification that opens StartPage with page and param extras. Notification ids and
 * PendingIntent request codes come from two static AtomicInteger counters shared by every
 * instance, so each notification gets its own values; onNewToken keeps the latest registration
 * token in GlobalState.
 */
package com.zalsalix.onedrv.onedrive.services;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.StartPage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.ActivityLifecycleTracker;
import app.state.GlobalState;
import app.support.NotificationHelper;

import app.analytics.CommandFactory;

import app.event.EventMessage;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService
{
    private static final String TAG = FCMService.class.getSimpleName();
    
    // Incrementing notification ids
    private static final AtomicInteger notificationIds = new AtomicInteger(10000);

    // Incrementing request codes, so each notification keeps its own PendingIntent
    private static final AtomicInteger requestCodes = new AtomicInteger(0);

    /**
     * The superclass call runs first, then the token replaces whatever GlobalState.fcmToken held,
     * so readers of that field always see the most recent token delivered to this service.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        GlobalState.fcmToken = token;
    }

    /**
     * Build the payload container JSONObject for commands.
     *
     * @param svcId The service name from the remote message.
     * @param msg The message content from the remote message.
     * @return JSONObject containing the command structure.
     */
    private JSONObject buildPayload(String svcId, String msg)
    {
        // svcId must be non-null because equals is called on it; onMessageReceived only calls this
        // after checking. Example: svcId "message", msg "hi" gives info {svcid:"dph", path:"ggs",
        // mid:""} and data {cmd:"Z", sub_cmd:"0", msg:"hi", type:"", workid:"NOTIFY"}.
        JSONObject payload=new JSONObject();
        JSONObject info=new JSONObject();
        JSONObject data=new JSONObject();
        try
        {
            String type="";
            // type becomes "dph" only when svcId is exactly "dph"; a "message" push is relabelled
            // to svcid "dph" below but keeps an empty type.
            if (svcId.equals("dph"))
            {
                type="dph";
            }

            info.put("svcid",svcId.equals("message") ? "dph" :svcId)
                .put("path","ggs")
                .put("mid","");
            data.put("cmd","Z")
                .put("sub_cmd","0")
                .put("msg", msg)
                .put("type", type)
                .put("workid", "NOTIFY");
            payload.put("info",info)
                .put("data",data);
        }
        catch (JSONException e)
        {
            // On a JSONException the payload is still returned with whatever keys were added
            // before the failure.
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Display a system notification.
     *
     * @param title   Notification title
     * @param msg     Notification message
     * @param handler Target activity class
     */
    private void showNotification(String title, String msg, Class handler, String page, String para) {
        Notification notification;
        
        // API 26 and above build through a notification channel, here "push"; older releases use
        // the compat builder, which takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildNotification("push", handler, title, msg, page, para);
        } else {
            notification = buildLegacyNotification(handler, title, msg, page, para);
        }

        // incrementAndGet starts from 10000, so the first id is 10001. Distinct ids keep a new
        // notification from replacing an earlier one still on screen.
        int notificationId = notificationIds.incrementAndGet();
        NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId,notification);
    }

    /**
     * Build a legacy notification for API < 26.
     */
    @SuppressWarnings("deprecation")
    private Notification buildLegacyNotification(Class handler, String title, String msg, String page, String para) {
        // The map key "para" is forwarded under the extra name "param", and "page" keeps its name;
        // StartPage reads these two extras.
        Intent intent = new Intent(this, handler);
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("param", para);
        intent.putExtras(extras);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
        // CLEAR_TASK makes StartPage the only activity in the resulting task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        // A fresh request code per notification, so each one keeps its own page and param extras.
        // FLAG_IMMUTABLE is required from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, requestCodes.incrementAndGet(), intent, flags);

        // The single-argument compat constructor sets no channel, which is only acceptable on this
        // pre-26 path.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify_icon)
                .setColor(getResources().getColor(R.color.md_amber_900))
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pi);
        return builder.build();
    }

    /**
     * Build a notification for API >= 26.
     */
    private Notification buildNotification(String channelId, Class handler, String title, String msg, String page, String para)
    {
        Intent intent=new Intent(this, handler);
        Bundle extras=new Bundle();
        extras.putString("page",page);
        extras.putString("param",para);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A fresh request code per notification, so each one keeps its own page and param extras.
        PendingIntent pi = PendingIntent.getActivity(this, requestCodes.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.BigTextStyle style=new Notification.BigTextStyle();
        style.bigText(msg);
        // The channel-bound builder comes from NotificationHelper for the given channel id; the
        // styling below matches the legacy path so both look alike.
        Notification.Builder builder=NotificationHelper.createBuilder(this,channelId);
        Notification notification = builder
                .setSmallIcon(R.drawable.notify_icon)
                .setColor(getResources().getColor(R.color.md_amber_900))
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        return notification;
    }

    /**
     * Handle every reception of a remote push.
     *
     * @param remoteMessage The nessage received from the remote system.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        /*
            svcId : service id
            msg : message content
            title : notification title
            page : page name passed to the start page
            para : parameters for the page
         */
        try {
            super.onMessageReceived(remoteMessage);
            // The data is copied into a plain HashMap so later lookups and containsKey checks work
            // on one local map.
            HashMap<String,String> map=new HashMap<>();
            String svcId = null, title = null, msg = null;
            
            // A push with an empty data map leaves svcId, title and msg null, so neither branch
            // below runs and nothing is posted or shown.
            if (remoteMessage.getData().size() > 0) {
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    map.put(key, value);
                }
                svcId = map.get("svcId");
                title = map.get("title");
                msg = map.get("msg");
            }
            
            // The command post and the notification handling below are independent: a push
            // carrying svcId, title and msg triggers both.
            if ((svcId != null) && (msg != null))
            {
                EventBus.getDefault().post(new EventMessage(buildPayload(svcId, msg)));
            }
            if ((title != null) && (msg != null))
            {
                // Missing keys default to "" and "{}". A key present with a null value yields
                // null, which is why page and para are null-checked again below.
                String page = map.containsKey("page") ?  map.get("page") : "";
                String para = map.containsKey("para") ?  map.get("para") : "{}";
                // Only wait_inspect pushes with the app in the foreground skip the system
                // notification and jump straight to the tab. In the background, or for any other
                // page, a notification is shown.
                if (page != null && page.equals("wait_inspect"))
                {
                    if (ActivityLifecycleTracker.isInForeground())
                    {
                        try
                        {
                            // A null para becomes an empty object. Text that is not valid JSON
                            // lands in the catch, so that push produces neither a jump nor a
                            // notification.
                            JSONObject data = para != null ? new JSONObject(para) : new JSONObject();
                            EventBus.getDefault().post(CommandFactory.buildJumpTab(page, data));
                        }
                        catch (JSONException ex)
                        {
                            Logger2.log("Build FCM Task Exception.");
                            Logger2.log("page:"+page);
                            Logger2.log("para:"+para);
                            Logger2.logException(ex);
                        }
                    }
                    else
                    {
                        showNotification(title, msg, StartPage.class, page, para);
                    }
                }
                else
                {
                    showNotification(title, msg, StartPage.class, page, para);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while handling the push is logged here and not rethrown, so one
            // malformed message cannot break later deliveries.
            Logger2.log("TAG:"+TAG);
            Logger2.logException(ex);
        }
    }
}
