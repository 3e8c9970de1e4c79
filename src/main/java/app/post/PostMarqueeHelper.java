/*
 * Reads the marquee list that PostStorage holds for a uid. Both lookups return null when the uid
 * is null or the stored list is null or empty. When the list has any entry, they end in throw
 * null, which raises NullPointerException, so callers never get a string or builder back.
 */
package app.post;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.util.ArrayList;

public class PostMarqueeHelper {
    private static PostMarqueeHelper instance = null;

    public static PostMarqueeHelper getInstance() {
        if(instance==null)
            instance = new PostMarqueeHelper();
        return instance;
    }

    PostMarqueeHelper() {

    }

    public String getLatestMarqString(String uid) {
        String result = null;
        Log.d("[PMM]", "getLatestMarqString, uid=" + uid);
        // A null uid skips the storage read, and the method returns null.
        if(uid != null) {
            ArrayList items = PostStorage.getMarqList(uid);
            if(items != null) {
                if(items.size() > 0) {
                    // 跑馬燈項目型別已不存在,有項目即拋出例外
                    java.util.Objects.requireNonNull(items.get(0));
                    throw null;
                }
            }
        }
        return result;
    }

    public SpannableStringBuilder getWholeMarqString(Context context, String uid) {
        Log.d("[PMM]", "getWholeMarqString, uid=" + uid);
        SpannableStringBuilder result = null;
        if(uid != null) {
            ArrayList items = PostStorage.getMarqList(uid);
            // A null list and an empty list both return null, not an empty builder.
            if (items != null && items.size() > 0) {
                result = new SpannableStringBuilder();
                if (items.size() > 0) {
                    // 跑馬燈項目型別已不存在,有項目即拋出例外
                    java.util.Objects.requireNonNull(items.get(0));
                    throw null;
                }
            }
        }
        return result;
    }
}
