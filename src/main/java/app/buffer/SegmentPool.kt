/*
 * Keeps a bounded, thread-safe stack of spare segments. take pops the most recently recycled
 * segment or allocates a new one, and recycle pushes a detached segment back with its positions
 * reset.
 */
package app.buffer

object SegmentPool {
    /** The pool holds at most 64 KiB of segments. */
    private const val MAX_SIZE = 64 * 1024L

    /** Singly-linked list of pooled segments. Guarded by `this`. */
    private var pool: BufferSegment? = null
    private var byteCount = 0L

    fun take(): BufferSegment {
        synchronized(this) {
            pool?.let {
                pool = it.next
                it.next = null
                byteCount -= BufferSegment.SIZE
                return it
            }
        }
        return BufferSegment()
    }

    fun recycle(segment: BufferSegment) {
        require(segment.next == null && segment.prev == null) { "Failed requirement." }
        // Shared segments are never pooled, since another segment may still read their array.
        if (segment.shared) return
        synchronized(this) {
            // At 8192 bytes per segment, the cap admits eight pooled segments, and a ninth is
            // simply dropped.
            if (byteCount + BufferSegment.SIZE > MAX_SIZE) return
            byteCount += BufferSegment.SIZE
            segment.next = pool
            segment.limit = 0
            segment.pos = segment.limit
            pool = segment
        }
    }
}
