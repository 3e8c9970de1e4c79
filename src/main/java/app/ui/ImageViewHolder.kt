/*
 * Holds an item view that must be an ImageView; any other view makes the cast throw.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ImageViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView as ImageView
}
