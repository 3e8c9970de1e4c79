/*
 * Holds two constant int ids, each set once in the static initializer.
 */
package app.res2;

public abstract class ResourceIds {
    public static final int firstId;
    public static final int secondId;
    static {
        firstId = 2131099899;
        secondId = 2131099900;
    }
}
