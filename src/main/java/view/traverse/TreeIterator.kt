package view.traverse

import java.util.Stack

// Depth-first iterator: after each element, descends into the children the selector returns for it.
class TreeIterator<T>(
    private var current: Iterator<T>,
    private val childSelector: (T) -> Iterator<T>?,
) : Iterator<T> {
    private val stack = Stack<Iterator<T>>()

    override fun hasNext() = current.hasNext()

    override fun next(): T = current.next()
        .also { descend(it) }

    private fun descend(elem: T) {
        val child = childSelector(elem)
        if (child == null || !child.hasNext()) {
            // A leaf unwinds every exhausted parent level here, so hasNext() only needs to check
            // the current iterator.
            while (!current.hasNext() && stack.isNotEmpty())
                current = stack.pop()
        } else {
            // The parent's position is kept on the stack and resumed once this child's subtree is
            // exhausted.
            stack.push(current)
            current = child
        }
    }
}
