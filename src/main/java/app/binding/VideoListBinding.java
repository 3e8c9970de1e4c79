package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/** The tutorial video list: a toolbar, the list and the text shown when it is empty. */
public final class VideoListBinding {
  private final LinearLayout rootView;

  public final ToolbarBinding header;
  public final RecyclerView list;
  public final TextView emptyView;

  private VideoListBinding(LinearLayout rootView, ToolbarBinding header, RecyclerView list, TextView emptyView) {
    this.rootView = rootView;
    this.header = header;
    this.list = list;
    this.emptyView = emptyView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.video_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoListBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    ToolbarBinding header = ToolbarBinding.bind(find(rootView, R.id.video_list_header));
    RecyclerView list = find(rootView, R.id.video_list_list);
    TextView emptyView = find(rootView, R.id.video_list_empty_view);
    return new VideoListBinding(root, header, list, emptyView);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }
}
