/*
 * Contract whose allocate and free are both keyed by an owner object.
 */
package app.flow.internal;

import e8.b_2;

public abstract class FlowSlot {
    public abstract boolean allocate(Object owner);

    public abstract b_2[] free(Object owner);
}
