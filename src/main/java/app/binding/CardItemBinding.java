/*
 * Binds the card_item layout, whose root is itself a MaterialCardView, to an icon and two text
 * views. Only the three-argument inflate exists, and there is no getRoot; the root is reachable
 * through cardContainer. bind checks the root type first, then looks up the children in order and
 * reports the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalsalix.onedrv.onedrive.R;

public final class CardItemBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same object as rootView, exposed publicly.
   */
  @NonNull
  public final MaterialCardView cardContainer;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  private CardItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardContainer, @NonNull ImageView icon,
      @NonNull TextView titleView, @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.icon = icon;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding bind(@NonNull View rootView) {
    // Cast before any lookup, so a root of the wrong type throws ClassCastException even when
    // every child is present.
    MaterialCardView cardContainer = (MaterialCardView) rootView;
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The title comes from id cardTitle and the subtitle below comes from id caption, so the
      // field names and the ids differ.
      id = R.id.cardTitle;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      return new CardItemBinding((MaterialCardView) rootView, cardContainer, icon, titleView,
          subtitleView);
    }
    // id here is the last one assigned before the break; e.g. it is R.id.caption when the icon and
    // title were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
