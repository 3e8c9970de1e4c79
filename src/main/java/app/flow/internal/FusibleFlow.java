/*
 * Flow type that can be rebuilt through fuse with a different context, capacity and buffer
 * overflow policy.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import v8.a_2;

import w8.e_2;

public interface FusibleFlow extends e_2 {

    e_2 fuse(CoroutineContext context, int capacity, a_2 bufferOverflow);

    abstract class DefaultImpls {

        // Fills in the default arguments selected by the mask bits.
        public static e_2 fuse$default(FusibleFlow fusibleFlow, CoroutineContext context, int capacity, a_2 bufferOverflow, int mask, Object handler) {
            // A non-null handler always throws. Otherwise bit 1 selects EmptyCoroutineContext, bit
            // 2 capacity -3 and bit 4 a_2.SUSPEND, so mask 6 keeps the given context but replaces
            // the other two.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            if ((mask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }
            if ((mask & 2) != 0) {
                capacity = -3;
            }
            if ((mask & 4) != 0) {
                bufferOverflow = a_2.SUSPEND;
            }
            return fusibleFlow.fuse(context, capacity, bufferOverflow);
        }
    }
}
