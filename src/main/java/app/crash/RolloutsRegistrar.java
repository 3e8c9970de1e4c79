/*
 * Registers a rollouts listener, built from user metadata, with a deferred registry, so the
 * listener is passed on once the registry's component is available.
 */
package app.crash;

import metadata.UserMetadata;

import inject.Deferred;
import inject.Provider;

public class RolloutsRegistrar {

    private final Deferred listenerRegistry;

    public RolloutsRegistrar(Deferred deferredListener) {
        this.listenerRegistry = deferredListener;
    }

    public static void onRegistryAvailable(RolloutsListener listener, Provider provider) {
        // Hands the provided component over, then this path always ends in a NullPointerException.
        android.support.v4.media.session.b_2.a(provider.get());
        throw null;
    }

    public void registerWithUserMetadata(UserMetadata userMetadata) {
        // With null metadata nothing is registered: a warning is logged and the call returns.
        if (userMetadata == null) {
            FirebaseLogger.getLogger().warn("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }
        RolloutsListener callback = new RolloutsListener(userMetadata);
        listenerRegistry.whenAvailable(provider -> onRegistryAvailable(callback, provider));
    }
}
