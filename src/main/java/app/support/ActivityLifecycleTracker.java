/*
 * Counts activity start and stop callbacks in static fields to tell whether any activity of the
 * app is visible, and posts a resume command on the default EventBus when the app comes back from
 * the background. The counters only move once this object is registered as the application's
 * activity lifecycle callbacks; isInForeground reads the same static counters from anywhere.
 */
package app.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.analytics.CommandFactory;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
  private static int startedCount = 0;
  private static int stoppedCount = 0;
  private static int resumedCount = 0;
  private static int pausedCount = 0;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    // The event fires only on a background-to-foreground change: switching between activities
    // normally starts the new one before the old one stops, so counts go from 1 against 0 to 2
    // against 0 and nothing is posted.
    boolean wasBackground = !isInForeground();
    startedCount++;
    boolean nowForeground = isInForeground();
    Log.d("APP_LIFE_INFO","可看見: "+ isInForeground());
    if (wasBackground && nowForeground) {
      EventBus.getDefault().post(CommandFactory.buildJumpTab("LWID_ON_RESUME", new JSONObject()));
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    resumedCount++;
  }

  @Override
  public void onActivityPaused(Activity activity) {
    pausedCount++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    stoppedCount++;
    Log.d("APP_LIFE_INFO","可看見: "+ isInForeground());
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  public static boolean isInForeground() {
    return startedCount > stoppedCount;
  }
}
