/*
 * Holds one integer resource identifier, themeId, as a compile-time constant.
 */
package app.constants;

public abstract class ResourceIds {
    /** 資源 ID。 */
    public static final int themeId = 2131952842;
}
