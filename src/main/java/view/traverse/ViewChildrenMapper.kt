/*
 * Maps a view to an iterator over its direct children; non-ViewGroup views give null.
 */
package view.traverse

import android.view.View
import android.view.ViewGroup

object ViewChildrenMapper : (View) -> Iterator<View>? {
    override fun invoke(view: View): Iterator<View>? = mapToChildren(view)

    fun mapToChildren(view: View): Iterator<View>? =
        (view as? ViewGroup)?.let(::childViews)?.iterator()
}
