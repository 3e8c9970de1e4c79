package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zalsalix.onedrv.onedrive.Utils.AutoCompleteText.view.ClearableEditText;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A place search: the header bar, the address input with its suggestions, the chosen time and the send button.
 */
public final class SearchPanelBinding {
  private final LinearLayout rootView;

  public final HeaderBinding footer;

  public final ClearableEditText searchInput;

  public final ClickableRecyclerView list;

  public final TextView resultText;

  public final Button actionButton;

  private SearchPanelBinding(LinearLayout rootView, HeaderBinding footer, ClearableEditText searchInput, ClickableRecyclerView list, TextView resultText, Button actionButton) {
    this.rootView = rootView;
    this.footer = footer;
    this.searchInput = searchInput;
    this.list = list;
    this.resultText = resultText;
    this.actionButton = actionButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.search_panel_header;
      View footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }
      HeaderBinding footer = HeaderBinding.bind(footerView);

      id = R.id.search_panel_input;
      ClearableEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_panel_list;
      ClickableRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_panel_time;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.search_panel_action;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      return new SearchPanelBinding((LinearLayout) rootView, footer, searchInput, list, resultText, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
