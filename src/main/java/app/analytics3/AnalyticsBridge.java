/*
 * Lets crash reporting receive analytics events and breadcrumbs before the analytics connector
 * exists. It starts with a no-op breadcrumb listener and an unavailable event logger. When the
 * deferred connector arrives, it registers a listener under a fallback origin. On success it swaps
 * in a breadcrumb listener and a blocking event logger, and replays breadcrumb senders queued in
 * the meantime. The swap and the queueing share one lock. Both listener fields are volatile, so
 * each caller sees the current implementation.
 */
package app.analytics3;

import app.analytics2.AnalyticsConnector;
import app.analytics4.AnalyticsEventLogger;
import app.analytics4.BlockingEventLogger;
import app.analytics4.BreadcrumbAnalyticsListener;
import app.analytics4.ConnectorEventLogger;
import app.analytics4.UnavailableEventLogger;
import app.breadcrumbs.BreadcrumbListener;
import app.breadcrumbs.BreadcrumbSender;
import app.breadcrumbs.NoOpBreadcrumbListener;
import app.crash.FirebaseLogger;
import app.deferred.Deferred;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnalyticsBridge {
    private final Deferred analyticsConnector;
    /**
     * Read on every logged event through getAnalyticsListener; volatile so the logger installed by
     * the availability callback is seen on other threads.
     */
    private volatile AnalyticsEventLogger analyticsListener;
    /**
     * A NoOpBreadcrumbListener here marks that analytics is not ready yet, which getEventSink
     * checks to decide whether to queue.
     */
    private volatile BreadcrumbListener listener;
    /**
     * Senders registered while the listener is still no-op, guarded by this and replayed once the
     * connector arrives.
     */
    private final List pendingListeners;

    public AnalyticsBridge(Deferred deferred) {
        this(deferred, new NoOpBreadcrumbListener(), new UnavailableEventLogger());
    }

    private void registerListenerWhenAvailable() {
        this.analyticsConnector.whenAvailable(provider -> {
            FirebaseLogger.getLogger().debug("AnalyticsConnector now available.");
            AnalyticsConnector connector = (AnalyticsConnector) provider.get();
            ConnectorEventLogger connectorEventLogger = new ConnectorEventLogger(connector);
            CrashlyticsAnalyticsListener crashlyticsListener = new CrashlyticsAnalyticsListener();
            // If neither origin accepts the listener, the no-op listener and unavailable logger
            // stay in place and only a warning is logged.
            if (registerCrashlyticsListener(connector, crashlyticsListener) != null) {
                FirebaseLogger.getLogger().debug("Registered Firebase Analytics listener.");
                BreadcrumbAnalyticsListener breadcrumbAnalyticsListener = new BreadcrumbAnalyticsListener();
                BlockingEventLogger blockingEventLogger = new BlockingEventLogger(connectorEventLogger, 500, TimeUnit.MILLISECONDS);
                // Same lock as getEventSink, so each sender is either queued before this block and
                // replayed here, or arrives after the swap and goes straight to the new listener.
                synchronized (this) {
                    // Hand over the senders that were queued while analytics was unavailable.
                    Iterator it = this.pendingListeners.iterator();
                    while (it.hasNext()) {
                        breadcrumbAnalyticsListener.register((BreadcrumbSender) it.next());
                    }
                    crashlyticsListener.setBreadcrumbListener(breadcrumbAnalyticsListener);
                    crashlyticsListener.setEventLogger(blockingEventLogger);
                    this.listener = breadcrumbAnalyticsListener;
                    this.analyticsListener = blockingEventLogger;
                }
                return;
            }
            FirebaseLogger.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
        });
    }

    /**
     * Tries the clx origin first and falls back to crash; returns null only when both
     * registrations are refused.
     */
    private static AnalyticsConnector.ListenerHandle registerCrashlyticsListener(AnalyticsConnector analyticsConnector, CrashlyticsAnalyticsListener crashlyticsListener) {
        AnalyticsConnector.ListenerHandle handle = analyticsConnector.registerListener("clx", crashlyticsListener);
        if (handle == null) {
            FirebaseLogger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            handle = analyticsConnector.registerListener("crash", crashlyticsListener);
            if (handle != null) {
                FirebaseLogger.getLogger().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        return handle;
    }

    public AnalyticsEventLogger getAnalyticsListener() {
        // The field is read when each event is logged, not when this method runs, so a logger
        // handed out early switches to the connector-backed one once installed.
        return (str, bundle) -> this.analyticsListener.logEvent(str, bundle);
    }

    public BreadcrumbListener getEventSink() {
        return breadcrumbSender -> {
            synchronized (this) {
                if (this.listener instanceof NoOpBreadcrumbListener) {
                    this.pendingListeners.add(breadcrumbSender);
                }
                this.listener.register(breadcrumbSender);
            }
        };
    }

    /**
     * Assigns every field before registering the availability callback, because that callback
     * reads pendingListeners and replaces both listeners.
     */
    public AnalyticsBridge(Deferred deferred, BreadcrumbListener breadcrumbListener, AnalyticsEventLogger eventLogger) {
        this.analyticsConnector = deferred;
        this.listener = breadcrumbListener;
        this.pendingListeners = new ArrayList();
        this.analyticsListener = eventLogger;
        registerListenerWhenAvailable();
    }
}
