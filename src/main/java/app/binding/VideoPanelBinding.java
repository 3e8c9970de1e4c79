package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/** The video player screen: the video and an image tapped to close it. */
public final class VideoPanelBinding {
  private final FrameLayout rootView;

  public final VideoView videoView;
  public final ImageView imageView;

  private VideoPanelBinding(FrameLayout rootView, VideoView videoView, ImageView imageView) {
    this.rootView = rootView;
    this.videoView = videoView;
    this.imageView = imageView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.video_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoPanelBinding bind(@NonNull View rootView) {
    FrameLayout root = (FrameLayout) rootView;
    VideoView videoView = find(rootView, R.id.video_panel_video_view);
    ImageView imageView = find(rootView, R.id.video_panel_image_view);
    return new VideoPanelBinding(root, videoView, imageView);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }
}
