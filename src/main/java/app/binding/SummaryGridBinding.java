/*
 * Binds the summary_grid layout, whose root is a LinearLayout, to ten TextView labels. inflate
 * builds the tree and hands its root to bind. bind casts the root first, then looks up label_1
 * through label_10 in that order, stopping at the first miss and throwing with its resource name.
 * The root is stored twice, as root and as container.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class SummaryGridBinding {
    private final LinearLayout root;

    /**
     * Same object as getRoot's result, not a separate child, so changes through either reference
     * affect one view.
     */
    public final LinearLayout container;

    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    public final TextView labelFour;

    public final TextView labelFive;

    public final TextView labelSix;

    public final TextView labelSeven;

    public final TextView labelEight;

    public final TextView labelNine;

    public final TextView labelTen;

    /**
     * The label parameters are all TextView and positional. Swapping two of them in the call from
     * bind still compiles but attaches text to the wrong label.
     */
    private SummaryGridBinding(LinearLayout rootView, LinearLayout container,
            TextView labelOne, TextView labelTwo, TextView labelThree,
            TextView labelFour, TextView labelFive, TextView labelSix,
            TextView labelSeven, TextView labelEight,
            TextView labelNine, TextView labelTen) {
        this.root = rootView;
        this.container = container;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.labelSix = labelSix;
        this.labelSeven = labelSeven;
        this.labelEight = labelEight;
        this.labelNine = labelNine;
        this.labelTen = labelTen;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static SummaryGridBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attach false keeps the return value the new root rather than parent. addView then
        // attaches it, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.summary_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so a missing label throws with the root already added to
        // parent.
        return bind(root);
    }

    /**
     * The cast below runs before any lookup. A root that is not a LinearLayout throws
     * ClassCastException before label_1 is searched. On a LinearLayout root, every label must be
     * found among its descendants.
     */
    public static SummaryGridBinding bind(View rootView) {
        // The root view itself serves as the container.
        LinearLayout container = (LinearLayout) rootView;

        int id;
        // Only the labels go through the labelled block. container needs no lookup, so its failure
        // mode is the cast above rather than the missing-view message.
        missingId: {
            id = R.id.label_1;
            TextView labelOne = ViewBindings.findChildViewById(rootView, id);
            if (labelOne == null) {
                break missingId;
            }

            id = R.id.label_2;
            TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
            if (labelTwo == null) {
                break missingId;
            }

            id = R.id.label_3;
            TextView labelThree = ViewBindings.findChildViewById(rootView, id);
            if (labelThree == null) {
                break missingId;
            }

            id = R.id.label_4;
            TextView labelFour = ViewBindings.findChildViewById(rootView, id);
            if (labelFour == null) {
                break missingId;
            }

            id = R.id.label_5;
            TextView labelFive = ViewBindings.findChildViewById(rootView, id);
            if (labelFive == null) {
                break missingId;
            }

            id = R.id.label_6;
            TextView labelSix = ViewBindings.findChildViewById(rootView, id);
            if (labelSix == null) {
                break missingId;
            }

            id = R.id.label_7;
            TextView labelSeven = ViewBindings.findChildViewById(rootView, id);
            if (labelSeven == null) {
                break missingId;
            }

            id = R.id.label_8;
            TextView labelEight = ViewBindings.findChildViewById(rootView, id);
            if (labelEight == null) {
                break missingId;
            }

            id = R.id.label_9;
            TextView labelNine = ViewBindings.findChildViewById(rootView, id);
            if (labelNine == null) {
                break missingId;
            }

            id = R.id.label_10;
            TextView labelTen = ViewBindings.findChildViewById(rootView, id);
            if (labelTen == null) {
                break missingId;
            }

            // The repeated cast of rootView cannot fail here, because it already succeeded for
            // container.
            return new SummaryGridBinding((LinearLayout) rootView, container, labelOne, labelTwo,
                    labelThree, labelFour, labelFive, labelSix, labelSeven, labelEight, labelNine,
                    labelTen);
        }
        // Example: if label_7 is absent, labels 1 to 6 were found and id equals R.id.label_7,
        // whose resource name ends the message. label_8 to label_10 are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
