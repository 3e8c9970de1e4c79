/*
 * Rebuilds a ModuleFeatureRequest from a parcel. It reads field headers until the parcel reaches
 * the end position from SafeParcelReader.C, and assigns each value by its field id.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.d_2;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ModuleFeatureRequestCreator implements Parcelable.Creator {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final Object createFromParcel(Parcel parcelIn) {
        int end = SafeParcelReader.C(parcelIn);
        ArrayList features = null;
        String rationale = null;
        String accountName = null;
        // Fields absent from the parcel keep these starting values: null for the list and the
        // strings, and false for enabled.
        boolean enabled = false;

        while (parcelIn.dataPosition() < end) {
            int header = SafeParcelReader.t(parcelIn);
            int fieldId = SafeParcelReader.l(header);
            // Ids 1–4 match writeToParcel; any other id goes to SafeParcelReader.B and changes no
            // field.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.B(parcelIn, header);
                        } else {
                            rationale = SafeParcelReader.f(parcelIn, header);
                        }
                    } else {
                        accountName = SafeParcelReader.f(parcelIn, header);
                    }
                } else {
                    enabled = SafeParcelReader.m(parcelIn, header);
                }
            } else {
                // The features list is read using d_2.CREATOR for its elements.
                features = SafeParcelReader.j(parcelIn, header, d_2.CREATOR);
            }
        }

        SafeParcelReader.k(parcelIn, end);
        return new ModuleFeatureRequest(features, enabled, accountName, rationale);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns an empty array of the requested size for the Parcelable framework.
        return new ModuleFeatureRequest[size];
    }
}
