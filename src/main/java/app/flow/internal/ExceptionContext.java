/*
 * Coroutine context that carries a Throwable alongside a base context and forwards every lookup,
 * fold and combination to that base.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    private final CoroutineContext baseContext;
    public final Throwable cause;

    public ExceptionContext(Throwable cause, CoroutineContext baseContext) {
        this.baseContext = baseContext;
        this.cause = cause;
    }

    /**
     * Returns the base context's own result, so the combined context no longer carries cause;
     * minusKey behaves the same way.
     */
    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.baseContext.plus(context);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.baseContext.minusKey(key);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.baseContext.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return this.baseContext.fold(initial, operation);
    }
}
