/*
 * Single shared b_2 whose context is EmptyCoroutineContext and whose resumeWith discards any
 * result. The private constructor keeps INSTANCE the only object.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import e8.b_2;

final class EmptyContinuation implements b_2 {
    public static final EmptyContinuation INSTANCE;
    private static final CoroutineContext EMPTY_CONTEXT;

    static {
        EmptyContinuation emptyContinuation = new EmptyContinuation();
        INSTANCE = emptyContinuation;
        EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
    }

    private EmptyContinuation() {
    }

    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeWith(Object result) {
    }
}
