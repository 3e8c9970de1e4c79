/*
 * Exposes a group's children and descendants as lazy sequences, walking descendants depth-first
 * with TreeIterator.
 */
package view.traverse

import android.view.View
import android.view.ViewGroup

fun childViews(group: ViewGroup) = object : Sequence<View> {
    override fun iterator(): Iterator<View> = group.iterateChildren()
}

fun descendantViews(group: ViewGroup) = object : Sequence<View> {
    override fun iterator(): Iterator<View> =
        TreeIterator(childViews(group).iterator(), ViewChildrenMapper)
}

fun ViewGroup.iterateChildren() = object : MutableIterator<View> {
    private var index = 0

    override fun next(): View =
        getChildAt(index++) ?: throw IndexOutOfBoundsException()

    override fun hasNext() =
        index < childCount

    // Stepping index back keeps the next call on the child that shifted into the removed slot.
    override fun remove() {
        removeViewAt(--index)
    }
}
