/*
 * Shared collector that drops each value and returns Unit.INSTANCE at once; the private
 * constructor keeps INSTANCE the only object.
 */
package app.flow.internal;

import kotlin.Unit;

import e8.b_2;

import w8.f_2;

public final class NoOpFlowCollector implements f_2 {
    public static final NoOpFlowCollector INSTANCE;

    static {
        NoOpFlowCollector noOpFlowCollector = new NoOpFlowCollector();
        INSTANCE = noOpFlowCollector;
    }

    private NoOpFlowCollector() {
    }

    @Override
    public Object emit(Object value, b_2 continuation) {
        return Unit.INSTANCE;
    }
}
