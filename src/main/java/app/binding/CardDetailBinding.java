/*
 * Wraps the view_list_image layout in one final field per child view. The fields are filled once
 * by bind and never reassigned. inflate produces the tree, may attach it to a parent, and hands
 * the root to bind. bind checks ten ids in order and stops at the first one it does not find. Each
 * field gets its view by constructor argument position, not by any naming rule.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import com.zalsalix.onedrv.onedrive.R;

public final class CardDetailBinding {
  /**
   * Holds the layout root; bind casts its argument to ConstraintLayout, so a root of any other
   * type throws ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final MaterialCardView cardView;

  public final Guideline startGuideline;

  public final Guideline endGuideline;

  public final AppCompatImageView imageView;

  public final TextView nameView;

  public final TextView priceView;

  public final TextView dateView;

  public final TextView descriptionView;

  public final TextView addressView;

  public final TextView phoneView;

  private CardDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardView, @NonNull Guideline startGuideline,
      @NonNull Guideline endGuideline, @NonNull AppCompatImageView imageView,
      @NonNull TextView nameView, @NonNull TextView priceView, @NonNull TextView dateView,
      @NonNull TextView descriptionView, @NonNull TextView addressView,
      @NonNull TextView phoneView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.startGuideline = startGuideline;
    this.endGuideline = endGuideline;
    this.imageView = imageView;
    this.nameView = nameView;
    this.priceView = priceView;
    this.dateView = dateView;
    this.descriptionView = descriptionView;
    this.addressView = addressView;
    this.phoneView = phoneView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This class has no one-argument overload, so callers must state a parent, or null, and the
   * attach flag themselves.
   */
  @NonNull
  public static CardDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; the view is added to it afterwards, and only
    // when attachToParent is true. That call throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.view_list_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardDetailBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The order of these lookups decides the error. When several views are absent, only the
      // first in this sequence is named, so card_detail is reported before end_guideline, and so
      // on.
      id = R.id.card_detail;
      MaterialCardView cardDetail = ViewBindings.findChildViewById(rootView, id);
      if (cardDetail == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      // The two Guideline lookups are required like the visible views, so a layout edit that
      // removes either guideline makes bind throw.
      id = R.id.left_background;
      Guideline leftBackground = ViewBindings.findChildViewById(rootView, id);
      if (leftBackground == null) {
        break missingId;
      }

      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.shift;
      TextView shift = ViewBindings.findChildViewById(rootView, id);
      if (shift == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.telephone;
      TextView telephone = ViewBindings.findChildViewById(rootView, id);
      if (telephone == null) {
        break missingId;
      }

      // Fields are set by argument position, so swapping two arguments of the same type compiles
      // fine but changes which view each field holds. endGuideline goes to the third parameter and
      // leftBackground to the fourth.
      return new CardDetailBinding((ConstraintLayout) rootView, cardDetail, endGuideline,
          leftBackground, image, name, price, shift, description, summary, telephone);
    }
    // getResourceName turns the failing id into its package:type/entry name for the message, and
    // it throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
