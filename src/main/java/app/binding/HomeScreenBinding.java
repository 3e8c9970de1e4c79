/*
 * Binds an already inflated view tree whose root is a ConstraintLayout to typed fields: seven
 * icons, seven sections, a tab container, a fragment container, a footer row, an action button and
 * five text views, one of them a MarqueeTextView. Only bind is offered, so the caller inflates the
 * layout and passes its root. bind looks up each child by id in a fixed order, stops at the first
 * missing one and throws with that id's resource name. Otherwise it passes everything to the
 * private constructor. contentLayout is the root itself, not a looked-up child.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.MarqueeTextView;

public final class HomeScreenBinding {
    /**
     * Same object as contentLayout; both come from casting rootView in bind.
     */
    private final ConstraintLayout root;

    public final ImageView iconFirst;

    public final ImageView iconSecond;

    public final ImageView iconThird;

    public final ImageView iconFourth;

    public final ImageView iconFifth;

    public final ImageView iconSixth;

    public final ImageView iconSeventh;

    /**
     * sectionFive to sectionSeven come from the ids section_fifth to section_seventh. That
     * spelling differs from the ids behind sectionOne to sectionFour, which are section_one to
     * section_four, so search by the id names when tracing these fields.
     */
    public final LinearLayout sectionOne;

    public final LinearLayout sectionTwo;

    public final LinearLayout sectionThree;

    public final LinearLayout sectionFour;

    public final LinearLayout sectionFive;

    public final LinearLayout sectionSix;

    public final LinearLayout sectionSeven;

    /**
     * Looked up under the plural id tabs_container, unlike the field name.
     */
    public final LinearLayoutCompat tabContainer;

    /**
     * Found like the other children. This binding only holds the reference and adds or manages no
     * fragment itself.
     */
    public final FragmentContainerView fragmentContainer;

    public final LinearLayout footerRow;

    /**
     * Not a child lookup: bind sets this to rootView cast to ConstraintLayout, so this field and
     * getRoot return the same object.
     */
    public final ConstraintLayout contentLayout;

    /**
     * Typed as CornerButton. findChildViewById's result is cast to that type at assignment, so a
     * view of another class under action_button fails with ClassCastException rather than the
     * missing-view exception.
     */
    public final CornerButton actionButton;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView statusText;

    public final MarqueeTextView marqueeTitle;

    public final TextView detailText;

    /**
     * Stores the arguments as given, with no checks. bind calls it only after every lookup has
     * succeeded, so all twenty-five arguments are non-null there. Several neighbouring parameters
     * share a type, so the argument order matters.
     */
    private HomeScreenBinding(ConstraintLayout rootView, ImageView iconFirst,
            ImageView iconSecond, ImageView iconThird,
            ImageView iconFourth, ImageView iconFifth,
            ImageView iconSixth, ImageView iconSeventh,
            LinearLayout sectionOne, LinearLayout sectionTwo,
            LinearLayout sectionThree, LinearLayout sectionFour,
            LinearLayout sectionFive, LinearLayout sectionSix,
            LinearLayout sectionSeven, LinearLayoutCompat tabContainer,
            FragmentContainerView fragmentContainer, LinearLayout footerRow,
            ConstraintLayout contentLayout, CornerButton actionButton,
            TextView titleText, TextView subtitleText,
            TextView statusText, MarqueeTextView marqueeTitle,
            TextView detailText) {
        this.root = rootView;
        this.iconFirst = iconFirst;
        this.iconSecond = iconSecond;
        this.iconThird = iconThird;
        this.iconFourth = iconFourth;
        this.iconFifth = iconFifth;
        this.iconSixth = iconSixth;
        this.iconSeventh = iconSeventh;
        this.sectionOne = sectionOne;
        this.sectionTwo = sectionTwo;
        this.sectionThree = sectionThree;
        this.sectionFour = sectionFour;
        this.sectionFive = sectionFive;
        this.sectionSix = sectionSix;
        this.sectionSeven = sectionSeven;
        this.tabContainer = tabContainer;
        this.fragmentContainer = fragmentContainer;
        this.footerRow = footerRow;
        this.contentLayout = contentLayout;
        this.actionButton = actionButton;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.statusText = statusText;
        this.marqueeTitle = marqueeTitle;
        this.detailText = detailText;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Requires rootView to be a ConstraintLayout whose descendants include all twenty-three ids
     * looked up below.
     */
    public static HomeScreenBinding bind(View rootView) {
        // On a missing child view, the last looked-up id is reported in the exception.
        int id;
        // id is reassigned before each lookup, so a break leaves it naming the view just missed. A
        // step that skipped the assignment would make the message report the previous id.
        missingId: {
            id = R.id.icon_first;
            ImageView iconFirst = ViewBindings.findChildViewById(rootView, id);
            if (iconFirst == null) {
                break missingId;
            }

            id = R.id.icon_second;
            ImageView iconSecond = ViewBindings.findChildViewById(rootView, id);
            if (iconSecond == null) {
                break missingId;
            }

            id = R.id.icon_third;
            ImageView iconThird = ViewBindings.findChildViewById(rootView, id);
            if (iconThird == null) {
                break missingId;
            }

            id = R.id.icon_fourth;
            ImageView iconFourth = ViewBindings.findChildViewById(rootView, id);
            if (iconFourth == null) {
                break missingId;
            }

            id = R.id.icon_fifth;
            ImageView iconFifth = ViewBindings.findChildViewById(rootView, id);
            if (iconFifth == null) {
                break missingId;
            }

            id = R.id.icon_sixth;
            ImageView iconSixth = ViewBindings.findChildViewById(rootView, id);
            if (iconSixth == null) {
                break missingId;
            }

            id = R.id.icon_seventh;
            ImageView iconSeventh = ViewBindings.findChildViewById(rootView, id);
            if (iconSeventh == null) {
                break missingId;
            }

            id = R.id.section_one;
            LinearLayout sectionOne = ViewBindings.findChildViewById(rootView, id);
            if (sectionOne == null) {
                break missingId;
            }

            id = R.id.section_two;
            LinearLayout sectionTwo = ViewBindings.findChildViewById(rootView, id);
            if (sectionTwo == null) {
                break missingId;
            }

            id = R.id.section_three;
            LinearLayout sectionThree = ViewBindings.findChildViewById(rootView, id);
            if (sectionThree == null) {
                break missingId;
            }

            id = R.id.section_four;
            LinearLayout sectionFour = ViewBindings.findChildViewById(rootView, id);
            if (sectionFour == null) {
                break missingId;
            }

            id = R.id.section_fifth;
            LinearLayout sectionFive = ViewBindings.findChildViewById(rootView, id);
            if (sectionFive == null) {
                break missingId;
            }

            id = R.id.section_sixth;
            LinearLayout sectionSix = ViewBindings.findChildViewById(rootView, id);
            if (sectionSix == null) {
                break missingId;
            }

            id = R.id.section_seventh;
            LinearLayout sectionSeven = ViewBindings.findChildViewById(rootView, id);
            if (sectionSeven == null) {
                break missingId;
            }

            id = R.id.tabs_container;
            LinearLayoutCompat tabContainer = ViewBindings.findChildViewById(rootView, id);
            if (tabContainer == null) {
                break missingId;
            }

            id = R.id.fragment_container;
            FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
                break missingId;
            }

            id = R.id.footer_row;
            LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
            if (footerRow == null) {
                break missingId;
            }

            // The cast happens partway through the sequence. A root that is not a ConstraintLayout
            // throws ClassCastException here, after the first seventeen lookups have succeeded and
            // before action_button is looked up.
            ConstraintLayout contentLayout = (ConstraintLayout) rootView;

            id = R.id.action_button;
            CornerButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.subtitle_text;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.marquee_title;
            MarqueeTextView marqueeTitle = ViewBindings.findChildViewById(rootView, id);
            if (marqueeTitle == null) {
                break missingId;
            }

            id = R.id.detail_text;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            // Second cast of the same rootView. It cannot fail here, because the cast for
            // contentLayout has already succeeded.
            return new HomeScreenBinding((ConstraintLayout) rootView, iconFirst, iconSecond,
                    iconThird, iconFourth, iconFifth, iconSixth, iconSeventh, sectionOne,
                    sectionTwo, sectionThree, sectionFour, sectionFive, sectionSix, sectionSeven,
                    tabContainer, fragmentContainer, footerRow, contentLayout, actionButton,
                    titleText, subtitleText, statusText, marqueeTitle, detailText);
        }
        // Example: with status_text absent, the break leaves id at R.id.status_text. The thrown
        // message is the fixed prefix followed by that id's full name, such as
        // package:id/status_text, and marquee_title and detail_text are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
