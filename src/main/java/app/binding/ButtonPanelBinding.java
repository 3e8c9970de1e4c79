/*
 * Inflates or wraps the button_panel layout and keeps typed references to ten required child views
 * plus the root, which is also exposed as headerLayout. inflate builds the view tree and hands it
 * to bind. bind looks up each ID in a fixed order and constructs the instance only when every
 * lookup succeeds. The first ID that is not found stops the lookup and is reported by resource
 * name in a NullPointerException, so a returned instance never holds a null field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class ButtonPanelBinding {
  /**
   * Root of the bound layout, returned by getRoot. bind casts the incoming view to LinearLayout,
   * so a root of any other type fails with ClassCastException instead of the missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout footerLayout;

  /**
   * This is the same object as rootView, not a child: bind assigns the cast root here without any
   * ID lookup.
   */
  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final FrameLayout containerFrame;

  @NonNull
  public final ScrollView mainScroll;

  @NonNull
  public final ScrollView sideScroll;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView detailText;

  private ButtonPanelBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull TextView titleText, @NonNull View divider, @NonNull LinearLayout contentLayout,
      @NonNull LinearLayout footerLayout, @NonNull LinearLayout headerLayout,
      @NonNull FrameLayout containerFrame, @NonNull ScrollView mainScroll,
      @NonNull ScrollView sideScroll, @NonNull TextView subtitleText, @NonNull TextView detailText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.titleText = titleText;
    this.divider = divider;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.headerLayout = headerLayout;
    this.containerFrame = containerFrame;
    this.mainScroll = mainScroll;
    this.sideScroll = sideScroll;
    this.subtitleText = subtitleText;
    this.detailText = detailText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is always inflated with attachToRoot false, and the root is added by hand only when
   * attachToParent is true. A non-null parent still supplies LayoutParams for the root. parent
   * must be non-null whenever attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static ButtonPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonPanelBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names exactly the view that was
    // missing.
    int id;
    // Each failed lookup breaks out of this labelled block, which skips the constructor and falls
    // through to the throw below. The return inside the block is reached only when all lookups
    // succeeded.
    missingId: {
      id = R.id.action_button;
      // The cast runs before the null check, so a view that exists under this ID but has another
      // type raises ClassCastException rather than a missing-view error.
      Button actionButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.common_divider;
      // Kept as a plain View with no cast, so any widget type under this ID is accepted.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.button_panel_content_layout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.common_content;
      LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      // The root view itself is also bound as a layout field
      LinearLayout headerLayout = (LinearLayout) rootView;

      id = R.id.container_frame;
      FrameLayout containerFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (containerFrame == null) {
        break missingId;
      }

      id = R.id.main_scroll;
      ScrollView mainScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.side_scroll;
      ScrollView sideScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (sideScroll == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      return new ButtonPanelBinding((LinearLayout) rootView, actionButton, titleText, divider,
          contentLayout, footerLayout, headerLayout, containerFrame, mainScroll, sideScroll,
          subtitleText, detailText);
    }
    // Example: if side_scroll is absent, id still holds R.id.side_scroll when the block is left,
    // and the message ends with a name of the form package:id/side_scroll built by
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
