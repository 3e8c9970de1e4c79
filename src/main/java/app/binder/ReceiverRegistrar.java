/*
 * Registers a broadcast receiver, passing a flags argument only when the platform check reports
 * that receiver flags are supported.
 */
package app.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverRegistrar extends C.a_2 {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (PlatformVersion.supportsReceiverFlags()) {
            // Within this branch the check is already true, so the flags argument is 2, the value
            // of Context.RECEIVER_EXPORTED.
            return context.registerReceiver(broadcastReceiver, intentFilter, true != PlatformVersion.supportsReceiverFlags() ? 0 : 2);
        }
        return context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
