/*
 * A single shared comparator that orders d_2 entries; ModuleFeatureRequest uses it to sort and
 * de-duplicate features.
 */
package app.moduleinstall;

import android.os.Parcelable;

import com.google.android.gms.common.d_2;

import java.util.Comparator;

public final class FeatureComparator implements Comparator {
    public static final FeatureComparator INSTANCE = new FeatureComparator();

    private FeatureComparator() {
    }

    // Orders by name, then by version
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final int compare(Object first, Object second) {
        d_2 f1 = (d_2) first;
        d_2 f2 = (d_2) second;
        Parcelable.Creator creator = ModuleFeatureRequest.CREATOR;
        // Differing b() values decide the order through compareTo; equal ones fall through to the
        // c() values.
        if (!f1.b().equals(f2.b())) {
            return f1.b().compareTo(f2.b());
        } else {
            long firstVersion = f1.c();
            long secondVersion = f2.c();
            // Uses comparisons rather than subtraction, so two longs far apart cannot overflow the
            // int result; for example 3 vs 7 gives -1 and 7 vs 7 gives 0.
            return firstVersion < secondVersion ? -1 : (firstVersion == secondVersion ? 0 : 1);
        }
    }
}
