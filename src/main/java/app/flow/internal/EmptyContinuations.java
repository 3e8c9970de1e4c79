/*
 * Shared zero-length b_2 array, so callers need not allocate empty ones.
 */
package app.flow.internal;

import e8.b_2;

public abstract class EmptyContinuations {
    public static final b_2[] EMPTY_ARRAY = new b_2[0];
}
