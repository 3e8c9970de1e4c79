package app.flow.internal;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class FlowAbortChecks {
    /**
     * Returns normally only when the exception's owner is the very same object by reference;
     * otherwise rethrows it.
     */
    public static final void checkAbortOwner(AbortFlowException abortFlowException, Object owner) {
        if (abortFlowException.owner != owner) {
            throw abortFlowException;
        }
    }
}
