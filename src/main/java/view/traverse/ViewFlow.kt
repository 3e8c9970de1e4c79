/*
 * Lazily yields a view, then, for groups, all its descendants depth-first.
 */
package view.traverse

import android.view.View
import android.view.ViewGroup

fun View.walkViews(): Sequence<View> = sequence {
    yield(this@walkViews)
    if (this@walkViews is ViewGroup)
        yieldAll(descendantViews(this@walkViews))
}
