/*
 * Binds the fragment_host layout, a LinearLayoutCompat root holding one FragmentContainerView that
 * is exposed as fView. Only the three-argument inflate exists here, so callers always pass a
 * parent, possibly null, together with the attach flag.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class FragmentHostBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final FragmentContainerView fView;

  private FragmentHostBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull FragmentContainerView fView) {
    this.rootView = rootView;
    this.fView = fView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. addView adds the root to parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHostBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The container is found by the id fragment_view. If it is absent, the exception text names
      // that resource.
      id = R.id.fragment_view;
      FragmentContainerView fView = ViewBindings.findChildViewById(rootView, id);
      if (fView == null) {
        break missingId;
      }

      return new FragmentHostBinding((LinearLayoutCompat) rootView, fView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
