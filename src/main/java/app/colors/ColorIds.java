/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package app.colors;

public abstract class ColorIds {
    /** 資源 ID。 */
    public static final int colorId = 2131099933;
}
