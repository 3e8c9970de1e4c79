/*
 * Binds item_card_list, a ConstraintLayout with a MaterialCardView, two ImageViews, a
 * RecyclerView, a title and a subtitle TextView, and a nested panel bound through
 * ThreeTextBinding. inflate creates the layout and passes its root to bind. bind looks up the
 * seven views in order, wraps the panel, and only then builds the binding, so every public field
 * is non-null once construction succeeds.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view <code>item_card_list</code>.
 */
public final class ItemCardListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView firstCard;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ThreeTextBinding panel;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  private ItemCardListBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView firstCard, @NonNull ImageView firstImage,
      @NonNull ImageView secondImage, @NonNull ThreeTextBinding panel,
      @NonNull RecyclerView recyclerView, @NonNull TextView titleView,
      @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.firstCard = firstCard;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.panel = panel;
    this.recyclerView = recyclerView;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the ConstraintLayout root that bind casts.
    // parent is used only for layout params and gets the root added afterwards when requested.
    View root = inflater.inflate(R.layout.item_card_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    missingId: {
      // The field names differ from the layout ids. firstCard comes from listCard, the images from
      // listFirstImage and listSecondImage, and the texts from listTitle and listSubtitle, so
      // error messages use those ids.
      id = R.id.listCard;
      MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = R.id.listFirstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = R.id.listSecondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.panel;
      View panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }
      // The panel view is handed to ThreeTextBinding.bind before the remaining lookups, so this
      // call runs even if a later view turns out to be missing.
      ThreeTextBinding binding_panel = ThreeTextBinding.bind(panel);

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.listTitle;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.listSubtitle;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      return new ItemCardListBinding((ConstraintLayout) rootView, firstCard, firstImage,
          secondImage, binding_panel, recyclerView, titleView, subtitleView);
    }
    // id holds whichever lookup broke out. If only listSubtitle is absent, all six earlier views
    // are found first and the message ends in id/listSubtitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
