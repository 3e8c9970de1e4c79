/*
 * y_2 subclass whose M returns true at once for a ChildCancelledException, so only other causes
 * ever reach F.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.flow.internal.ChildCancelledException;

import e8.b_2;

import y8.y_2;

final class ChildCancelAwareCoroutine extends y_2 {
    public ChildCancelAwareCoroutine(CoroutineContext context, b_2 continuation) {
        super(context, continuation);
    }

    @Override
    public boolean M(Throwable cause) {
        return cause instanceof ChildCancelledException ? true : F(cause);
    }
}
