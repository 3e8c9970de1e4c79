package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of R.layout.panel_with_buttons. The constructor is private, so every instance
 * comes from bind, which has already rejected any null view.
 */
public final class PanelWithButtonsBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CornerButton firstButton;

  @NonNull
  public final CornerButton secondButton;

  @NonNull
  public final ImageView image;

  @NonNull
  public final HeaderBinding includeHeader;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  private PanelWithButtonsBinding(@NonNull LinearLayoutCompat rootView, @NonNull CornerButton firstButton,
      @NonNull CornerButton secondButton, @NonNull ImageView image,
      @NonNull HeaderBinding includeHeader, @NonNull ScrollView scrollView,
      @NonNull TextView titleText, @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.image = image;
    this.includeHeader = includeHeader;
    this.scrollView = scrollView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelWithButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root the layout's own root. With attach true the inflater
    // would return the parent instead, and bind would search the wrong view. Adding the view by
    // hand afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.panel_with_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelWithButtonsBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each failed lookup breaks out here, so only the first missing id in this order is reported
    // and later ones go unchecked.
    missingId: {
      id = R.id.first_button;
      CornerButton firstButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.second_button;
      CornerButton secondButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.include_header;
      View includeHeader = ViewBindings.findChildViewById(rootView, id);
      if (includeHeader == null) {
        break missingId;
      }
      // The include is wrapped only after its root is found.
      HeaderBinding binidng_includeHeader = HeaderBinding.bind(includeHeader);

      id = R.id.scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // rootView must be the layout's LinearLayoutCompat root; any other view type fails this
      // cast.
      return new PanelWithButtonsBinding((LinearLayoutCompat) rootView, firstButton, secondButton,
          image, binidng_includeHeader, scrollView, titleText, subtitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
