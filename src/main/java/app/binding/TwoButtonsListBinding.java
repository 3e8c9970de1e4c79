/*
 * Binds the two_buttons_list layout: a LinearLayout root with two buttons, a RecyclerView and an
 * included footer. inflate creates the tree, and bind finds button_1, button_2, list and footer in
 * that order, binding the footer through HeaderBinding last. The first absent view is named in the
 * NullPointerException that bind throws.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class TwoButtonsListBinding {
  private final LinearLayout rootView;

  /**
   * Declared first but filled last, both in the constructor and in bind, after both buttons and
   * the list are found.
   */
  public final HeaderBinding footer;

  public final Button firstButton;

  public final Button secondButton;

  public final RecyclerView list;

  /**
   * Parameter order differs from field order: the footer holder comes last.
   */
  private TwoButtonsListBinding(LinearLayout rootView, Button firstButton, Button secondButton,
      RecyclerView list, HeaderBinding footer) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.list = list;
    this.footer = footer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoButtonsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching with a null parent would fail at addView.
    View root = inflater.inflate(R.layout.two_buttons_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoButtonsListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.button_1;
      Button firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.button_2;
      Button secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      // If a child inside the footer is missing, the error comes from HeaderBinding.bind with that
      // child's id rather than footer.
      HeaderBinding binding_footer = HeaderBinding.bind(footer);

      return new TwoButtonsListBinding((LinearLayout) rootView, firstButton, secondButton, list,
          binding_footer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
