/*
 * Forwards each emitted value to channel.p and returns that call's result when it equals
 * f8.b_2.e(), otherwise Unit.INSTANCE.
 */
package app.flow.internal;

import kotlin.Unit;

import w8.f_2;

public final class ChannelFlowCollector implements f_2 {
    private final v8.v_2 channel;

    public ChannelFlowCollector(v8.v_2 channel) {
        this.channel = channel;
    }

    @Override
    public Object emit(Object value, e8.b_2 continuation) {
        Object result = this.channel.p(value, continuation);
        return result == f8.b_2.e() ? result : Unit.INSTANCE;
    }
}
