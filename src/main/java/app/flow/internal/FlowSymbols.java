/*
 * Three labelled C_2 markers created once at class load, so every user shares the same instances.
 */
package app.flow.internal;

import y8.C_2;

public abstract class FlowSymbols {
    public static final C_2 NULL_SYMBOL;
    public static final C_2 UNINITIALIZED_SYMBOL;
    public static final C_2 DONE_SYMBOL;

    static {
        NULL_SYMBOL = new C_2("NULL");
        UNINITIALIZED_SYMBOL = new C_2("UNINITIALIZED");
        DONE_SYMBOL = new C_2("DONE");
    }
}
