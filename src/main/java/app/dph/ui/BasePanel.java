package app.dph.ui;

import android.view.View;

/**
 * Abstract Panel
 */
public abstract class BasePanel {
	/**
	 * Subclasses assign this; getView returns null until they do.
	 */
	protected View view;

	public abstract void refresh();

	public View getView() {
		return view;
	}
}
