/*
 * Creates a Notification.Builder bound to a context and a notification channel id.
 */
package app.support;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {
  public static Notification.Builder createBuilder(Context context,String channelId) {
    return new Notification.Builder(context, channelId);
  }
}
