/*
 * Binds the bottom_bar layout to typed fields. inflate builds the view tree, attaches it to a
 * parent only on request, and passes the root to bind. bind finds each required child by id and
 * throws on the first one it cannot find. The root must be a LinearLayout, and it is exposed
 * twice: by getRoot and as innerLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;
import com.roughike.bottombar.BottomBar;

public final class BottomBarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * Same object as the root returned by getRoot, not a separate child.
   */
  @NonNull
  public final LinearLayout innerLayout;

  private BottomBarBinding(@NonNull LinearLayout rootView, @NonNull BottomBar bottomBar,
      @NonNull FrameLayout contentFrame, @NonNull LinearLayout innerLayout) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.contentFrame = contentFrame;
    this.innerLayout = innerLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent while still returning the inflated root itself, not the parent.
    View root = inflater.inflate(R.layout.bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomBarBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.bottomBar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // The root is cast rather than looked up because it is the root itself; a root of any other
      // type throws ClassCastException here.
      LinearLayout innerLayout = (LinearLayout) rootView;

      return new BottomBarBinding((LinearLayout) rootView, bottomBar, contentFrame, innerLayout);
    }
    // Reached only by a break, so id still holds the lookup that failed; e.g. with bottomBar found
    // and contentFrame absent, the message names the contentFrame id resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
