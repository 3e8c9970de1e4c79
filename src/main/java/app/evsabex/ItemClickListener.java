/*
 * Callback for a list item click, passing the clicked view, its position and the item as Object.
 */
package app.evsabex;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, Object item);
}
