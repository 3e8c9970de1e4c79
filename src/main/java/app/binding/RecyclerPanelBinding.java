/*
 * Binds the recycler_panel layout to eleven public fields. The layout is a ConstraintLayout
 * holding four MaterialButtons, two MaterialDividers, a Guideline, a RecyclerView and three
 * TextViews. inflate builds the tree, and bind resolves every child by id in declaration order
 * before calling the private constructor. A caller therefore gets either a binding with all eleven
 * references non-null or a NullPointerException naming the first id that was not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;

import com.zalsalix.onedrv.onedrive.R;

public final class RecyclerPanelBinding {
  /**
   * Set only from the cast in bind, so it is the same object as the view passed there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton button1;

  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final MaterialButton button4;

  @NonNull
  public final MaterialDivider hDivider;

  @NonNull
  public final MaterialDivider vDivider;

  /**
   * The Guideline is looked up like every other child, so the layout must give it the id guideline
   * or bind fails even though nothing else here depends on it.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tip1;

  @NonNull
  public final TextView tip2;

  private RecyclerPanelBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton button1,
      @NonNull MaterialButton button2, @NonNull MaterialButton button3,
      @NonNull MaterialButton button4, @NonNull MaterialDivider hDivider,
      @NonNull MaterialDivider vDivider, @NonNull Guideline guideline,
      @NonNull RecyclerView recyclerView, @NonNull TextView title, @NonNull TextView tip1,
      @NonNull TextView tip2) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.hDivider = hDivider;
    this.vDivider = vDivider;
    this.guideline = guideline;
    this.recyclerView = recyclerView;
    this.title = title;
    this.tip1 = tip1;
    this.tip2 = tip2;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so no container applies the root's layout attributes and the
    // view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout params only. addView does the attaching when attachToParent is
    // true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.recycler_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerPanelBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each lookup overwrites id before searching. Suppose recycler_view fails after the four
    // buttons, both dividers and the guideline were found. The break then leaves id at
    // R.id.recycler_view, and the title and tip lookups are skipped.
    missingId: {
      id = R.id.button1;
      MaterialButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      MaterialButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button3;
      MaterialButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button4;
      MaterialButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.h_divider;
      MaterialDivider hDivider = ViewBindings.findChildViewById(rootView, id);
      if (hDivider == null) {
        break missingId;
      }

      id = R.id.v_divider;
      MaterialDivider vDivider = ViewBindings.findChildViewById(rootView, id);
      if (vDivider == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tip1;
      TextView tip1 = ViewBindings.findChildViewById(rootView, id);
      if (tip1 == null) {
        break missingId;
      }

      id = R.id.tip2;
      TextView tip2 = ViewBindings.findChildViewById(rootView, id);
      if (tip2 == null) {
        break missingId;
      }

      return new RecyclerPanelBinding((ConstraintLayout) rootView, button1, button2, button3,
          button4, hDivider, vDivider, guideline, recyclerView, title, tip1, tip2);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
