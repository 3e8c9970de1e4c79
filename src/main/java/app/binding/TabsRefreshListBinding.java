/*
 * Binds the tabs_refresh_list layout: a LinearLayout root with a title, a button, an icon, four
 * LinearLayouts, a RecyclerView, a SwipeRefreshLayout, a subtitle, a sliding tab strip and three
 * texts. inflate builds the tree and hands the root to bind. bind looks up fourteen children in
 * field order and returns a holder only when all are present. The first absent child stops the
 * search, and its resource name goes into a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.Utils.FlycoTabLayout.SlidingTabLayout;
import com.zalsalix.onedrv.onedrive.R;

public final class TabsRefreshListBinding {
  private final LinearLayout rootView;

  /**
   * Found under tabs_title_text, the first id bind checks.
   */
  public final TextView titleText;

  public final MaterialButton actionButton;

  public final ImageView iconImage;

  public final LinearLayout layoutA;

  public final LinearLayout layoutB;

  public final LinearLayout layoutC;

  /**
   * Found under layout_4 and typed as a plain LinearLayout; in this layout it gets no
   * HeaderBinding.
   */
  public final LinearLayout layoutD;

  /**
   * Found under tabs_list, not the list id used by the single-list layouts.
   */
  public final RecyclerView list;

  public final SwipeRefreshLayout refreshLayout;

  public final TextView subtitleText;

  public final SlidingTabLayout tabLayout;

  public final TextView textOne;

  public final TextView textTwo;

  public final TextView textThree;

  private TabsRefreshListBinding(LinearLayout rootView, TextView titleText,
      MaterialButton actionButton, ImageView iconImage, LinearLayout layoutA, LinearLayout layoutB,
      LinearLayout layoutC, LinearLayout layoutD, RecyclerView list,
      SwipeRefreshLayout refreshLayout, TextView subtitleText, SlidingTabLayout tabLayout,
      TextView textOne, TextView textTwo, TextView textThree) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.actionButton = actionButton;
    this.iconImage = iconImage;
    this.layoutA = layoutA;
    this.layoutB = layoutB;
    this.layoutC = layoutC;
    this.layoutD = layoutD;
    this.list = list;
    this.refreshLayout = refreshLayout;
    this.subtitleText = subtitleText;
    this.tabLayout = tabLayout;
    this.textOne = textOne;
    this.textTwo = textTwo;
    this.textThree = textThree;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabsRefreshListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives only layout params. With attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.tabs_refresh_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabsRefreshListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    // The fourteen lookups run in field order. For example, with text_1 and refresh_layout both
    // absent, refresh_layout is checked first and is the one named in the message.
    missingId: {
      id = R.id.tabs_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tabs_action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.layout_1;
      LinearLayout layoutA = ViewBindings.findChildViewById(rootView, id);
      if (layoutA == null) {
        break missingId;
      }

      id = R.id.layout_2;
      LinearLayout layoutB = ViewBindings.findChildViewById(rootView, id);
      if (layoutB == null) {
        break missingId;
      }

      id = R.id.layout_3;
      LinearLayout layoutC = ViewBindings.findChildViewById(rootView, id);
      if (layoutC == null) {
        break missingId;
      }

      // The generic lookup returns its result typed as this local. A view under layout_4 that is
      // not a LinearLayout therefore fails with ClassCastException at this assignment.
      id = R.id.layout_4;
      LinearLayout layoutD = ViewBindings.findChildViewById(rootView, id);
      if (layoutD == null) {
        break missingId;
      }

      id = R.id.tabs_list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      SlidingTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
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

      // The root itself is cast, so it must be a LinearLayout even after all fourteen children are
      // found.
      return new TabsRefreshListBinding((LinearLayout) rootView, titleText, actionButton, iconImage,
          layoutA, layoutB, layoutC, layoutD, list, refreshLayout, subtitleText, tabLayout, textOne,
          textTwo, textThree);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the id's full resource name, in package:type/entry form, so the
    // message names the exact missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
