/*
 * Binds the recycler_constraint layout, a ConstraintLayout root around one RecyclerView. inflate
 * creates the tree, and bind looks up the list and throws a NullPointerException naming the list
 * id when it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class RecyclerConstraintBinding {
  private final ConstraintLayout rootView;

  public final RecyclerView list;

  private RecyclerConstraintBinding(ConstraintLayout rootView, RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerConstraintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; attachToParent true then needs a non-null parent.
    View root = inflater.inflate(R.layout.recycler_constraint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerConstraintBinding bind(@NonNull View rootView) {
    // With only one required view no labeled block is needed, so the error is thrown in place.
    int id = R.id.list;
    RecyclerView list = ViewBindings.findChildViewById(rootView, id);
    if (list == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // A root that is not a ConstraintLayout throws ClassCastException here.
    return new RecyclerConstraintBinding((ConstraintLayout) rootView, list);
  }
}
