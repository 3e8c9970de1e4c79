/*
 * Stands in for a native crash component that becomes available later through a Deferred. Once the
 * deferred resolves, the constructor's callback stores the component in an AtomicReference. The
 * query methods read that reference and give empty answers while it is null, whereas openSession
 * goes through the deferred registry.
 */
package app.crash;

import model.ResultStatus;
import model.SessionData;

import inject.Deferred;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public final class DeferredNativeBridge implements PopupListener {
    /**
     * Null until the availability callback runs; the atomic reference publishes the component to
     * readers on other threads.
     */
    private final AtomicReference<PopupListener> nativeComponent;
    private final Deferred nativeListenerRegistry;

    public DeferredNativeBridge(Deferred deferredComponent) {
        AtomicReference<PopupListener> atomicReference = new AtomicReference<PopupListener>(null);
        this.nativeComponent = atomicReference;
        this.nativeListenerRegistry = deferredComponent;
        deferredComponent.whenAvailable(provider -> {
            FirebaseLogger.getLogger().debug("Crashlytics native component now available.");
            nativeComponent.set((PopupListener) provider.get());
        });
    }

    /**
     * Shared placeholder returned while no component is present; every getter returns null, so
     * callers must check each file they get.
     */
    private static final ArrivalChecker noOpSessionFiles = new NullSessionFiles();

    private static final class NullSessionFiles implements ArrivalChecker {
        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public ResultStatus.ResultStatusParser getSymbolFiles() {
            return null;
        }

        @Override
        public File getLogFile() {
            return null;
        }

        @Override
        public File getMinidumpDir() {
            return null;
        }

        @Override
        public File getReportDir() {
            return null;
        }

        @Override
        public File getSessionDir() {
            return null;
        }

        @Override
        public File getEventsDir() {
            return null;
        }
    }

    @Override
    public ArrivalChecker getSessionFiles(String sessionId) {
        PopupListener listener = nativeComponent.get();
        // Reads the reference once into a local, so a component arriving between the check and the
        // call cannot change the outcome.
        if (listener == null) return noOpSessionFiles;
        return listener.getSessionFiles(sessionId);
    }

    @Override
    public boolean isNativeAvailable() {
        PopupListener listener = nativeComponent.get();
        return listener != null && listener.isNativeAvailable();
    }

    @Override
    public void openSession(String sessionId, String generator, long startedAt, SessionData sessionData) {
        FirebaseLogger.getLogger().info("Deferring native open session: " + sessionId);
        // Unlike the other methods, this does not read nativeComponent; it hands the call to
        // whenAvailable, so there is no null fallback and the session is opened on the component
        // the deferred provides.
        nativeListenerRegistry.whenAvailable(provider ->
                ((PopupListener) provider.get()).openSession(sessionId, generator, startedAt, sessionData));
    }

    @Override
    public boolean hasSession(String str) {
        PopupListener component = nativeComponent.get();
        return component != null && component.hasSession(str);
    }
}
