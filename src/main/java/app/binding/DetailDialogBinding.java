/*
 * Turns the detail_dialog layout into typed references. inflate creates the view tree and
 * optionally attaches it to a parent, then hands the new root to bind. bind searches the root's
 * descendants for each required id in a fixed order, and wraps each of the four included rows as
 * soon as it is found. The first id not found stops the search and is reported in a
 * NullPointerException that names its resource. Once every lookup succeeds, the private
 * constructor receives all the views, and getRoot returns the root cast to LinearLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Typed handles to the detail_dialog layout, including four nested ItemTwoLabelBinding objects for the
 * included rows. All fields are non-null once bind returns.
 */
public final class DetailDialogBinding {
    /**
     * Holds the same object that bind received, cast to LinearLayout. It is private and read only
     * through getRoot, unlike the public child fields.
     */
    private final LinearLayout root;

    public final LinearLayout bodyLayout;

    public final TextView titleText;

    public final MaterialButton positiveButton;

    public final MaterialButton negativeButton;

    /**
     * Each of the four row fields wraps the view found under its own id, item_one through
     * item_four. Each is built by ItemTwoLabelBinding.bind inside bind, not by the constructor.
     */
    public final ItemTwoLabelBinding itemOne;

    public final ItemTwoLabelBinding itemTwo;

    public final ItemTwoLabelBinding itemThree;

    public final ItemTwoLabelBinding itemFour;

    public final TextView captionText;

    public final MaterialButton extraButton;

    public final LinearLayout rowOne;

    public final LinearLayout rowTwo;

    public final LinearLayout rowThree;

    public final LinearLayout rowFour;

    public final RelativeLayout overlayLayout;

    /**
     * textOne through textSeven map in order to the ids text_1 through text_7, and the constructor
     * assigns them in that same order.
     */
    public final TextView textOne;

    public final TextView textTwo;

    public final TextView textThree;

    public final TextView textFour;

    public final TextView textFive;

    public final TextView textSix;

    public final TextView textSeven;

    /**
     * Parameters are positional, with runs of the same type. Swapping two TextView, LinearLayout
     * or ItemTwoLabelBinding arguments in the call from bind still compiles but misbinds views.
     */
    private DetailDialogBinding(LinearLayout rootView, LinearLayout bodyLayout,
            TextView titleText, MaterialButton positiveButton,
            MaterialButton negativeButton, ItemTwoLabelBinding itemOne,
            ItemTwoLabelBinding itemTwo, ItemTwoLabelBinding itemThree,
            ItemTwoLabelBinding itemFour, TextView captionText,
            MaterialButton extraButton, LinearLayout rowOne,
            LinearLayout rowTwo, LinearLayout rowThree,
            LinearLayout rowFour, RelativeLayout overlayLayout,
            TextView textOne, TextView textTwo, TextView textThree,
            TextView textFour, TextView textFive, TextView textSix,
            TextView textSeven) {
        // Plain assignments with no checks. The non-null guarantee comes from bind, which reaches
        // this constructor only after every lookup has succeeded.
        this.root = rootView;
        this.bodyLayout = bodyLayout;
        this.titleText = titleText;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.itemOne = itemOne;
        this.itemTwo = itemTwo;
        this.itemThree = itemThree;
        this.itemFour = itemFour;
        this.captionText = captionText;
        this.extraButton = extraButton;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.overlayLayout = overlayLayout;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.textFive = textFive;
        this.textSix = textSix;
        this.textSeven = textSeven;
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates detail_dialog with parent passed only for layout parameters, then attaches the view
     * by hand when asked. Inflating with attach set to true would make LayoutInflater return the
     * parent instead of the new root, and bind would then search the wrong tree. parent may be
     * null only when attachToParent is false; otherwise addView is called on null.
     */
    public static DetailDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.detail_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing view throws after the root has already been
        // added to parent.
        return bind(root);
    }

    /**
     * Stops at the first missing child and builds the binding only when all twenty-two lookups
     * succeed. A found view whose class does not match the declared local type fails with
     * ClassCastException at the assignment, not with the missing-view exception.
     */
    public static DetailDialogBinding bind(View rootView) {
        // On a missing child view, the last looked-up id is reported in the exception.
        int id;
        // Each step assigns id before its lookup, so when a check breaks out of this block, id
        // names exactly the view that was not found. Moving an assignment after its lookup would
        // make the message report the previous id.
        missingId: {
            id = R.id.body_layout;
            LinearLayout bodyLayout = ViewBindings.findChildViewById(rootView, id);
            if (bodyLayout == null) {
                break missingId;
            }

            id = R.id.dialog_title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.positive_button;
            MaterialButton positiveButton = ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }

            id = R.id.negative_button;
            MaterialButton negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }

            id = R.id.item_one;
            // The row is fetched as a plain View and handed straight to ItemTwoLabelBinding.bind.
            // The row view itself is kept in no field; only the nested binding is stored.
            View itemOne = ViewBindings.findChildViewById(rootView, id);
            if (itemOne == null) {
                break missingId;
            }
            // Bound right after the lookup, so a fault inside item_one surfaces from
            // ItemTwoLabelBinding.bind before item_two is looked up. Such exceptions are not caught
            // here.
            ItemTwoLabelBinding binding_itemOne = ItemTwoLabelBinding.bind(itemOne);

            id = R.id.item_two;
            View itemTwo = ViewBindings.findChildViewById(rootView, id);
            if (itemTwo == null) {
                break missingId;
            }
            ItemTwoLabelBinding binding_itemTwo = ItemTwoLabelBinding.bind(itemTwo);

            id = R.id.item_three;
            View itemThree = ViewBindings.findChildViewById(rootView, id);
            if (itemThree == null) {
                break missingId;
            }
            ItemTwoLabelBinding binding_itemThree = ItemTwoLabelBinding.bind(itemThree);

            id = R.id.item_four;
            View itemFour = ViewBindings.findChildViewById(rootView, id);
            if (itemFour == null) {
                break missingId;
            }
            ItemTwoLabelBinding binding_itemFour = ItemTwoLabelBinding.bind(itemFour);

            id = R.id.caption_text;
            TextView captionText = ViewBindings.findChildViewById(rootView, id);
            if (captionText == null) {
                break missingId;
            }

            id = R.id.extra_button;
            MaterialButton extraButton = ViewBindings.findChildViewById(rootView, id);
            if (extraButton == null) {
                break missingId;
            }

            id = R.id.row_one;
            LinearLayout rowOne = ViewBindings.findChildViewById(rootView, id);
            if (rowOne == null) {
                break missingId;
            }

            id = R.id.row_two;
            LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
            if (rowTwo == null) {
                break missingId;
            }

            id = R.id.row_three;
            LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
            if (rowThree == null) {
                break missingId;
            }

            id = R.id.row_four;
            LinearLayout rowFour = ViewBindings.findChildViewById(rootView, id);
            if (rowFour == null) {
                break missingId;
            }

            id = R.id.overlay_layout;
            RelativeLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
            if (overlayLayout == null) {
                break missingId;
            }

            id = R.id.text_1;
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne == null) {
                break missingId;
            }

            id = R.id.text_2;
            TextView textTwo = ViewBindings.findChildViewById(rootView, id);
            if (textTwo == null) {
                break missingId;
            }

            id = R.id.text_3;
            TextView textThree = ViewBindings.findChildViewById(rootView, id);
            if (textThree == null) {
                break missingId;
            }

            id = R.id.text_4;
            TextView textFour = ViewBindings.findChildViewById(rootView, id);
            if (textFour == null) {
                break missingId;
            }

            id = R.id.text_5;
            TextView textFive = ViewBindings.findChildViewById(rootView, id);
            if (textFive == null) {
                break missingId;
            }

            id = R.id.text_6;
            TextView textSix = ViewBindings.findChildViewById(rootView, id);
            if (textSix == null) {
                break missingId;
            }

            id = R.id.text_7;
            TextView textSeven = ViewBindings.findChildViewById(rootView, id);
            if (textSeven == null) {
                break missingId;
            }

            // This cast is the first check of rootView's type. A root that is not a LinearLayout
            // throws ClassCastException here, after all twenty-two lookups have already run. The
            // argument order must match the constructor's parameters exactly.
            return new DetailDialogBinding((LinearLayout) rootView, bodyLayout, titleText,
                    positiveButton, negativeButton, binding_itemOne, binding_itemTwo,
                    binding_itemThree, binding_itemFour, captionText, extraButton, rowOne, rowTwo,
                    rowThree, rowFour, overlayLayout, textOne, textTwo, textThree, textFour,
                    textFive, textSix, textSeven);
        }
        // Reached only by a break. Id still holds the view missing from this layout; a view
        // missing inside a nested row is reported by ItemTwoLabelBinding.bind instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Example: if text_3 is absent, the break leaves id at R.id.text_3, and the message ends
        // with its full resource name, of the form package:id/text_3. The views after text_3 are
        // never searched.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
