/*
 * Keeps one process-wide connector that forwards user properties and events to a MeasurementApi.
 * The instance is built lazily in getInstance with double-checked locking on a volatile field.
 * Listener objects are kept per origin in a concurrent map. Only the "fiam" and "clx" origins can
 * get a listener, and an origin that already has one is refused.
 */
package app.analytics2;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.d1_2;
import com.google.firebase.f_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.Checks;
import events.EventSubscriber;
import measurement.MeasurementApi;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Every forwarded call goes here. The constructor's checkNotNull keeps it non-null.
     */
    private final MeasurementApi analytics;
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile AnalyticsConnector instance;
    /**
     * Keyed by origin, with at most one listener object per origin, because registerListener
     * refuses an origin already present.
     */
    final Map listeners;

    private AnalyticsConnectorImpl(MeasurementApi analytics) {
        Checks.checkNotNull(analytics);
        this.analytics = analytics;
        listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(f_2 firebaseApp, Context applicationContext, EventSubscriber subscriberRegistrar) {
        Checks.checkNotNull(firebaseApp);
        Checks.checkNotNull(applicationContext);
        Checks.checkNotNull(subscriberRegistrar);
        // The arguments are checked on every call but used only on the first one. Later calls
        // return the existing instance and ignore them.
        Checks.checkNotNull(applicationContext.getApplicationContext());

        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                // The second null check inside the lock stops two threads that both passed the
                // outer check from building two instances.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // The bundle gets "dataCollectionDefaultEnabled" only when firebaseApp.u() is
                    // true. Otherwise the empty bundle goes to d1_2.f.
                    if (firebaseApp.u()) {
                        subscriberRegistrar.subscribe(
                                com.google.firebase.b_2.class,
                                Runnable::run,
                                dataCollectionDefaultChange -> {
                                    throw null;
                                });
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", firebaseApp.t());
                    }
                    instance = new AnalyticsConnectorImpl(d1_2.f(applicationContext, null, null, null, bundle).v());
                }
            }
        }
        return instance;
    }

    private final boolean isListenerRegistered(String origin) {
        // An empty origin is never treated as registered.
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }

    @Override
    public Listener registerListener(String origin, AnalyticsConnector.Callback callback) {
        Checks.checkNotNull(callback);
        // Returns null when a_2.g(origin) is false. It also returns null when the origin already
        // has a listener, so a second "fiam" call keeps the first listener.
        if (!com.google.firebase.analytics.connector.internal.a_2.g(origin)) {
            return null;
        }
        if (isListenerRegistered(origin)) {
            return null;
        }
        Object analyticsConnectorListener = null;
        // Any other origin that passes a_2.g also gets null, and nothing is stored for it.
        if ("fiam".equals(origin)) {
            analyticsConnectorListener = new com.google.firebase.analytics.connector.internal.d_2(analytics, callback);
        } else if ("clx".equals(origin)) {
            analyticsConnectorListener = new com.google.firebase.analytics.connector.internal.f_2(analytics, callback);
        }
        if (analyticsConnectorListener != null) {
            listeners.put(origin, analyticsConnectorListener);
            // The returned Listener has no members, so callers only learn that registration
            // succeeded because the result is non-null.
            return new AnalyticsConnector.Listener() {
            };
        }
        return null;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // The property is dropped silently unless both a_2.g(origin) and a_2.d(origin, name) are
        // true.
        if (com.google.firebase.analytics.connector.internal.a_2.g(origin)
                && com.google.firebase.analytics.connector.internal.a_2.d(origin, name)) {
            analytics.setUserProperty(origin, name, value);
        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one, so the checks, a_2.b and logEvent all receive a
        // non-null bundle.
        Bundle bundleFinal = bundle == null ? new Bundle() : bundle;
        if (com.google.firebase.analytics.connector.internal.a_2.g(origin)
                && com.google.firebase.analytics.connector.internal.a_2.c(name, bundleFinal)
                && com.google.firebase.analytics.connector.internal.a_2.e(origin, name, bundleFinal)) {
            // Runs on the same bundle that analytics.logEvent then receives.
            com.google.firebase.analytics.connector.internal.a_2.b(origin, name, bundleFinal);
            analytics.logEvent(origin, name, bundleFinal);
        }
    }

}
