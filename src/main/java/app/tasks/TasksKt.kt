/*
 * Bridges a Play services Task into a coroutine. await finishes at once when o() is true, or else
 * suspends until a completion listener fires. It then returns l(), throws k() when that is
 * non-null, or cancels when n() is true.
 */
package app.tasks

import S2.b_2
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * With a null source, cancelling the caller triggers no a() call.
 */
suspend fun <T : Any> Task<T?>.await(): T? = awaitImpl(null)

private suspend fun <T : Any> Task<T?>.awaitImpl(cancellationSource: b_2?): T? {
    // fast path
    if (o()) {
        val e = k()
        return if (e == null) {
            if (n()) {
                throw CancellationException("Task $this was cancelled normally.")
            } else {
                l()
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(DirectExecutor) {
            val e = k()
            if (e == null) {
                if (n()) cont.cancel() else cont.resume(l())
            } else {
                cont.resumeWithException(e)
            }
        }
        if (cancellationSource != null) cont.invokeOnCancellation { cancellationSource.a() }
    }
}
