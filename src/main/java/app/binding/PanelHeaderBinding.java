/*
 * Binds the panel_header layout: a header row and one included layout, whose views are bound by
 * HeaderBinding.bind and held as a nested binding. inflate builds the tree and delegates to bind.
 * bind looks up both ids in order and throws with the missing id's resource name at the first
 * miss.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class PanelHeaderBinding {
    private final LinearLayout root;

    public final LinearLayout headerRow;

    public final HeaderBinding includedPanel;

    /**
     * Stores the root, the row and the nested binding unchecked. bind passes them only after both
     * lookups have succeeded.
     */
    private PanelHeaderBinding(LinearLayout rootView, LinearLayout headerRow,
            HeaderBinding includedPanel) {
        this.root = rootView;
        this.headerRow = headerRow;
        this.includedPanel = includedPanel;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static PanelHeaderBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false so the call returns the layout's own root, which bind needs.
        // Attaching happens afterwards, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.panel_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PanelHeaderBinding bind(View rootView) {
        // On a missing child view, the last looked-up id is reported in the exception.
        int id;
        missingId: {
            id = R.id.header_row;
            LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
            if (headerRow == null) {
                break missingId;
            }

            id = R.id.included_panel;
            View includedPanel = ViewBindings.findChildViewById(rootView, id);
            if (includedPanel == null) {
                break missingId;
            }
            // The included layout gets its own binding. Any exception from HeaderBinding.bind
            // propagates unchanged out of this method.
            HeaderBinding binding_includedPanel = HeaderBinding.bind(includedPanel);

            return new PanelHeaderBinding((LinearLayout) rootView, headerRow,
                    binding_includedPanel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
