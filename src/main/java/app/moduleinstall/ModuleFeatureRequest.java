/*
 * Holds a parcelable request made of a list of d_2 features, an enabled flag, an account name and
 * a rationale. buildRequest gathers the features from a list of j2.c_2 entries into a sorted list
 * with no duplicates. writeToParcel writes the four fields under ids 1–4, and
 * ModuleFeatureRequestCreator reads them back by the same ids.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import l2.p_2;
import l2.q_2;

public class ModuleFeatureRequest extends m2.a_2 {
    @NonNull
    public static final Parcelable.Creator<ModuleFeatureRequest> CREATOR = new ModuleFeatureRequestCreator();
    private final List features;
    private final String accountName;
    private final boolean enabled;
    private final String rationale;

    private static final Comparator FEATURE_ORDER = FeatureComparator.INSTANCE;

    public ModuleFeatureRequest(List features, boolean enabled, String accountName, String rationale) {
        q_2.l(features);
        this.features = features;
        this.enabled = enabled;
        this.accountName = accountName;
        this.rationale = rationale;
    }

    /**
     * Takes the list from response.a() and builds an enabled request with no account name and no
     * rationale.
     */
    public static ModuleFeatureRequest fromResponse(o2.f_2 response) {
        return buildRequest(response.a(), true);
    }

    static ModuleFeatureRequest buildRequest(List availabilities, boolean enabled) {
        // The TreeSet uses FEATURE_ORDER for both order and equality, so features that compare as
        // 0 (same b() and c()) are kept once. For example, two entries that each list the same
        // feature give a single element.
        final TreeSet sortedFeatures = new TreeSet(FEATURE_ORDER);
        Iterator iterator = availabilities.iterator();
        while (iterator.hasNext()) {
            final j2.c_2 availability = (j2.c_2) iterator.next();
            com.google.android.gms.common.d_2[] currentFeatures = availability.e();
            Collections.addAll(sortedFeatures, currentFeatures);
        }
        // Copies the set into a new ArrayList, so the request holds its features in comparator
        // order.
        return new ModuleFeatureRequest(new ArrayList(sortedFeatures), enabled, null, null);
    }

    public List getFeatures() {
        return features;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof ModuleFeatureRequest)) {
            return false;
        }
        ModuleFeatureRequest that = (ModuleFeatureRequest) object;
        // Compares enabled directly and the other three fields through p_2.a; hashCode uses the
        // same four fields, so equal requests hash alike.
        return this.enabled == that.enabled && p_2.a(this.features, that.features) && p_2.a(this.accountName, that.accountName) && p_2.a(this.rationale, that.rationale);
    }

    @Override
    public final int hashCode() {
        return p_2.b(Boolean.valueOf(this.enabled), this.features, this.accountName, this.rationale);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = m2.b_2.a(out);
        // These ids must match ModuleFeatureRequestCreator: 1 is features, 2 enabled, 3
        // accountName, 4 rationale. The start value from m2.b_2.a is passed back to m2.b_2.b after
        // the last field.
        m2.b_2.y(out, 1, getFeatures(), false);
        m2.b_2.c(out, 2, this.enabled);
        m2.b_2.u(out, 3, this.accountName, false);
        m2.b_2.u(out, 4, this.rationale, false);
        m2.b_2.b(out, start);
    }
}
