/*
 * Binds item_search_layout, whose root is itself a MaterialCardView holding an inner card, an
 * ImageView, an EditText, a ContentLoadingProgressBar and three TextViews. inflate creates the
 * layout and passes its root to bind. bind looks up seven child views and reuses the root as one
 * of the cards. Outside code reaches the root through secondCard, which holds the same view as the
 * private rootView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view <code>item_search_layout</code>.
 */
public final class ItemSearchBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The inner card, found under the id searchCard.
   */
  @NonNull
  public final MaterialCardView firstCard;

  /**
   * The same object as rootView; bind assigns the root to both.
   */
  @NonNull
  public final MaterialCardView secondCard;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final TextView labelThree;

  private ItemSearchBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView firstCard, @NonNull MaterialCardView secondCard,
      @NonNull ImageView imageView, @NonNull EditText inputField,
      @NonNull ContentLoadingProgressBar progressBar, @NonNull TextView labelOne,
      @NonNull TextView labelTwo, @NonNull TextView labelThree) {
    this.rootView = rootView;
    this.firstCard = firstCard;
    this.secondCard = secondCard;
    this.imageView = imageView;
    this.inputField = inputField;
    this.progressBar = progressBar;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the MaterialCardView root itself, which bind casts. parent is
    // consulted only for layout params before the optional addView.
    View root = inflater.inflate(R.layout.item_search_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.searchCard;
      MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      // The root is cast without a lookup or null check, and only after searchCard is found. A
      // non-card root that has a searchCard child therefore throws ClassCastException here, while
      // one without that child throws the missing-view error first.
      MaterialCardView secondCard = (MaterialCardView) rootView;

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.searchLabelOne;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.searchLabelTwo;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      // labelThree is filled from the titleText id, so a failure at this step names titleText.
      id = R.id.titleText;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      // secondCard is passed twice, once as the root and once as the secondCard field.
      return new ItemSearchBinding(secondCard, firstCard, secondCard, imageView,
          inputField, progressBar, labelOne, labelTwo, labelThree);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
