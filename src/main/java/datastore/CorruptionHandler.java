/*
 * Declares a callback that handles a DataStore CorruptionException, suspending through a Kotlin
 * Continuation.
 */
package datastore;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;

public interface CorruptionHandler {
     Object handleCorruption(CorruptionException ex,Continuation continuation);
}
