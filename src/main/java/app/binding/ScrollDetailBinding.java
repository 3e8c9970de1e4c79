/*
 * Binds the topview_scroll_detail_layout layout: a ScrollView root holding a title, a loading
 * indicator, a LinearLayoutCompat, two LinearLayouts and five texts. inflate builds the tree, and
 * bind looks up the ten children in field order. bind stops at the first absent child and throws a
 * NullPointerException with its resource name. The holder also exposes the root a second time as
 * innerScroll, so both fields point at the same ScrollView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;
import com.zalsalix.onedrv.onedrive.R;

public final class ScrollDetailBinding {
  /**
   * ScrollView root; getRoot and innerScroll both return this object.
   */
  private final ScrollView rootView;

  public final TextView titleText;

  public final AVLoadingIndicatorView progress;

  public final LinearLayoutCompat contentCompat;

  public final LinearLayout layoutA;

  public final LinearLayout layoutB;

  /**
   * Not a separate nested view: bind assigns the root itself here.
   */
  public final ScrollView innerScroll;

  public final TextView textA;

  public final TextView textB;

  public final TextView textC;

  public final TextView textD;

  public final TextView textE;

  private ScrollDetailBinding(ScrollView rootView, TextView titleText,
      AVLoadingIndicatorView progress, LinearLayoutCompat contentCompat, LinearLayout layoutA,
      LinearLayout layoutB, ScrollView innerScroll, TextView textA, TextView textB, TextView textC,
      TextView textD, TextView textE) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.progress = progress;
    this.contentCompat = contentCompat;
    this.layoutA = layoutA;
    this.layoutB = layoutB;
    this.innerScroll = innerScroll;
    this.textA = textA;
    this.textB = textB;
    this.textC = textC;
    this.textD = textD;
    this.textE = textE;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. attachToParent true needs a non-null parent for the
    // addView below.
    View root = inflater.inflate(R.layout.topview_scroll_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    // Example: if detail_layout_2 and text_c are both absent, the lookup stops at detail_layout_2,
    // so only that name appears in the message.
    missingId: {
      id = R.id.detail_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.detail_progress;
      AVLoadingIndicatorView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.content_compat;
      LinearLayoutCompat contentCompat = ViewBindings.findChildViewById(rootView, id);
      if (contentCompat == null) {
        break missingId;
      }

      id = R.id.detail_layout_1;
      LinearLayout layoutA = ViewBindings.findChildViewById(rootView, id);
      if (layoutA == null) {
        break missingId;
      }

      id = R.id.detail_layout_2;
      LinearLayout layoutB = ViewBindings.findChildViewById(rootView, id);
      if (layoutB == null) {
        break missingId;
      }

      // innerScroll takes the root by cast, with no lookup. A root that is not a ScrollView throws
      // ClassCastException here, after five children have already been found.
      ScrollView innerScroll = (ScrollView) rootView;

      id = R.id.text_a;
      TextView textA = ViewBindings.findChildViewById(rootView, id);
      if (textA == null) {
        break missingId;
      }

      id = R.id.text_b;
      TextView textB = ViewBindings.findChildViewById(rootView, id);
      if (textB == null) {
        break missingId;
      }

      id = R.id.text_c;
      TextView textC = ViewBindings.findChildViewById(rootView, id);
      if (textC == null) {
        break missingId;
      }

      id = R.id.text_d;
      TextView textD = ViewBindings.findChildViewById(rootView, id);
      if (textD == null) {
        break missingId;
      }

      id = R.id.text_e;
      TextView textE = ViewBindings.findChildViewById(rootView, id);
      if (textE == null) {
        break missingId;
      }

      return new ScrollDetailBinding((ScrollView) rootView, titleText, progress, contentCompat,
          layoutA, layoutB, innerScroll, textA, textB, textC, textD, textE);
    }
    // getResourceName turns the numeric id into its full resource name, in package:type/entry
    // form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
