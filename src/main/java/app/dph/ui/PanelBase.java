/*
 * Base for panels: a view to display and a refresh hook.
 */
package app.dph.ui;

import android.view.View;

public abstract class PanelBase {

    protected View view;

    public View getView() {
        return view;
    }

    public abstract void refresh();
}
