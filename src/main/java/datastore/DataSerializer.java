/*
 * Declares a DataStore-style serializer. It supplies a default value and reads and writes values
 * on streams, both suspending through a Continuation. Read failures are signalled by
 * CorruptionException.
 */
package datastore;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;

import java.io.InputStream;
import java.io.OutputStream;

public interface DataSerializer {
     Object getDefaultValue();

     Object readFrom(InputStream input, Continuation continuation) throws CorruptionException;

     Object writeTo(Object value, OutputStream output, Continuation continuation);
}
