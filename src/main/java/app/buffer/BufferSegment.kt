package app.buffer

/**
 * A slice of a byte array with readable bytes in data[pos, limit). A shared array may be read by
 * other segments, so bytes in it must not move. Only an owner may append. next and prev link
 * segments into a circular list.
 */
class BufferSegment(
    @JvmField val data: ByteArray,
    @JvmField var pos: Int,
    @JvmField var limit: Int,
    @JvmField var shared: Boolean,
    @JvmField var owner: Boolean
) {
    @JvmField var next: BufferSegment? = null
    @JvmField var prev: BufferSegment? = null

    constructor() : this(ByteArray(SIZE), 0, 0, shared = false, owner = true)

    /** Moves this segment's bytes into its predecessor if they fit there, then recycles this segment. */
    fun compact() {
        // A lone segment is its own predecessor, so there is nothing to compact into.
        check(prev !== this) { "cannot compact" }
        val prevSegment = prev!!
        // A non-owner may not receive bytes, so the segment is left as is.
        if (!prevSegment.owner) return
        val byteCount = limit - pos
        // The room left at the tail, plus the consumed prefix that writeTo can reclaim by
        // shifting, unless shared. For example, prev pos=100, limit=8000, not shared gives 8192 -
        // 8000 + 100 = 292 bytes.
        val availableByteCount = SIZE - prevSegment.limit + if (prevSegment.shared) 0 else prevSegment.pos
        if (byteCount <= availableByteCount) {
            writeTo(prevSegment, byteCount)
            pop()
            SegmentPool.recycle(this)
        }
    }

    /** Removes this segment from its circular list. Returns its successor, or null if the list is now empty. */
    fun pop(): BufferSegment? {
        // A segment that is its own successor was the only one in the list.
        val result = if (next !== this) next else null
        prev!!.next = next
        next!!.prev = prev
        next = null
        prev = null
        return result
    }

    /** Inserts `segment` after this segment in the circular list and returns it. */
    fun push(segment: BufferSegment): BufferSegment = segment.also {
        it.prev = this
        it.next = next
        next!!.prev = it
        next = it
    }

    /** Returns a new segment that shares this segment's data. Marks this segment as shared. */
    fun sharedCopy(): BufferSegment {
        // Once a copy exists, neither side may shift the bytes in place.
        shared = true
        return BufferSegment(data, pos, limit, shared = true, owner = false)
    }

    /**
     * Splits this segment in two. The returned segment holds the first `byteCount` bytes and is
     * inserted before this one; this segment keeps the remaining bytes.
     */
    fun split(byteCount: Int): BufferSegment {
        require(byteCount > 0 && byteCount <= limit - pos) { "byteCount out of range" }
        // Prefixes of 1024 bytes or more share the array and are not copied. Smaller ones are
        // copied into a pooled segment, whose pos is 0.
        val prefix = if (byteCount >= THRESHOLD) sharedCopy() else SegmentPool.take().also { data.copyInto(it.data, startIndex = pos, endIndex = pos + byteCount) }
        prefix.limit = prefix.pos + byteCount
        pos += byteCount
        // Pushing after the predecessor places the prefix directly before this segment.
        prev!!.push(prefix)
        return prefix
    }

    /** Moves `byteCount` bytes from this segment into `sink`. */
    fun writeTo(sink: BufferSegment, byteCount: Int) {
        check(sink.owner) { "only owner can write" }
        if (sink.limit + byteCount > SIZE) {
            // Shift the sink's bytes to the front of its array to make room.
            if (sink.shared) throw IllegalArgumentException()
            // Even after shifting, the bytes must fit. For example, pos=1000, limit=8000,
            // byteCount=1000 needs 8000 bytes, which is at most 8192. After the shift, limit is
            // 7000, and after the write it is 8000.
            if (sink.limit + byteCount - sink.pos > SIZE) throw IllegalArgumentException()
            sink.data.copyInto(sink.data, startIndex = sink.pos, endIndex = sink.limit)
            sink.limit -= sink.pos
            sink.pos = 0
        }
        data.copyInto(sink.data, sink.limit, pos, pos + byteCount)
        sink.limit += byteCount
        pos += byteCount
    }

    companion object {
        const val SIZE = 8192
        private const val THRESHOLD = 1024
    }
}
