/*
 * Holds one string resource ID, set in a static block rather than inlined as a constant.
 */
package res.ids;

public abstract class StringResIds {
   public static final int resId;

   static {
        resId = 2131755008;
   }
}
