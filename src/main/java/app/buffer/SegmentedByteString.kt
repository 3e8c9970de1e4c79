/*
 * Represents an immutable byte string whose bytes span several arrays, mapping each logical
 * position to an array and index through the directory. Base64, hex, toString and lowercasing
 * first flatten everything into one array. Digest, hashCode, equality and write walk the segments
 * in place. write hands the existing arrays to a Buffer as shared, non-owner segments, so the
 * bytes themselves are not copied.
 */
package app.buffer

import app.bytestring.segmentIndex
import java.security.MessageDigest

/**
 * An immutable byte string backed by several byte array segments.
 */
class SegmentedByteString(
    @Transient val segments: Array<ByteArray>,

    /**
     * The first half holds, for each segment, the total byte count up to the end of that segment.
     * The second half holds each segment's start position within its byte array.
     */
    @Transient val directory: IntArray
) : ByteString(ByteString.EMPTY.data) {

    private fun toByteString() = ByteString(toByteArray())

    override fun base64(): String = toByteString().base64()

    override fun hex(): String = toByteString().hex()

    override fun digest(algorithm: String): ByteString {
        val messageDigest = MessageDigest.getInstance(algorithm)
        var pos = 0
        for (s in segments.indices) {
            // A segment's byte count is its cumulative end minus the running total. For example,
            // ends [3, 10] feed 3 bytes and then 7.
            val segmentPos = directory[segments.size + s]
            val nextSegmentIndex = directory[s]
            messageDigest.update(segments[s], segmentPos, nextSegmentIndex - pos)
            pos = nextSegmentIndex
        }

        return ByteString(messageDigest.digest())
    }

    override fun equals(other: Any?): Boolean = when {
        other === this -> true
        other is ByteString -> other.size == size && rangeEquals(
            0,
            other,
            0,
            size
        )
        else -> false
    }

    /**
     * The hash is cached in hashCode, with 0 meaning not yet computed, so a string whose hash
     * really is 0 is recomputed on every call. Starting from 1, each byte in order is folded in as
     * result * 31 + byte.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = 1

        var segmentOffset = 0
        for (index in segments.indices) {
            val pos = directory[segments.size + index]
            val limit = directory[index]
            val segment = segments[index]
            var i = pos
            // The array index stops at the segment's start plus its length, which is its
            // cumulative end minus the previous cumulative end.
            val segmentLimit = i + (limit - segmentOffset)
            while (i < segmentLimit) {
                result = result * 31 + segment[i]
                i++
            }
            segmentOffset = limit
        }

        hashCode = result
        return result
    }

    /**
     * The last cumulative end is the total length.
     */
    override fun getSize(): Int = directory[segments.size - 1]

    override fun toString() = toByteString().toString()

    override fun internalGet(pos: Int): Byte {
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1)
        val s = segmentIndex(this, pos)
        // The offset into the array is pos minus the preceding cumulative end, plus the segment's
        // start. With ends [3, 10] and starts [0, 5], pos 4 lies in segment 1 and reads index 4 -
        // 3 + 5 = 6.
        val segmentOffset = if (s == 0) 0 else directory[s - 1]
        val segmentPos = directory[segments.size + s]
        return segments[s][pos - segmentOffset + segmentPos]
    }

    override fun rangeEquals(pos: Int, other: ByteString, otherOffset: Int, byteCount: Int): Boolean {
        // Only this string's bounds are checked here. Bounds on the other string are left to its
        // own rangeEquals.
        if (pos < 0 || pos > this.size - byteCount) return false
        var localPos = pos
        var localOtherOffset = otherOffset
        val limit = pos + byteCount
        var s = segmentIndex(this, pos)
        while (localPos < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            // Each pass is clipped to whichever ends first, the range or the current segment, so
            // the loop moves one segment per pass. With ends [3, 10], pos 2 and byteCount 4
            // compare 1 byte, then 3.
            val length = minOf(limit, segmentOffset + segmentSize) - localPos

            val thisPos = segmentPos + (localPos - segmentOffset)
            if (!other.rangeEquals(localOtherOffset, segments[s], thisPos, length)) return false
            localOtherOffset += length
            localPos += length
            s++
        }
        return true
    }

    override fun rangeEquals(pos: Int, other: ByteArray, offset: Int, byteCount: Int): Boolean {
        // Both ranges are checked, and an out-of-range request returns false instead of throwing.
        if (pos < 0 || pos > this.size - byteCount || offset < 0 || offset > other.size - byteCount) return false
        var localPos = pos
        var otherOffset = offset
        val limit = pos + byteCount
        var s = segmentIndex(this, pos)
        while (localPos < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val length = minOf(limit, segmentOffset + segmentSize) - localPos

            val thisPos = segmentPos + (localPos - segmentOffset)
            if (!arrayRangeEquals(segments[s], thisPos, other, otherOffset, length)) {
                return false
            }
            otherOffset += length
            localPos += length
            s++
        }
        return true
    }

    override fun toAsciiLowercase() = toByteString().toAsciiLowercase()

    fun toByteArray(): ByteArray {
        // Each segment contributes its cumulative end minus the bytes already copied, taken from
        // its start position.
        val result = ByteArray(size)
        var resultPos = 0
        for (s in segments.indices) {
            val pos = directory[segments.size + s]
            val limit = directory[s]
            val byteCount = limit - resultPos
            segments[s].copyInto(result, resultPos, pos, pos + byteCount)
            resultPos += byteCount
        }
        return result
    }

    override fun internalArray(): ByteArray = toByteArray()

    override fun write(buffer: Buffer, pos: Int, byteCount: Int) {
        var localPos = pos
        val limit = pos + byteCount
        var s = segmentIndex(this, pos)
        while (localPos < limit) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segments.size + s]
            val copyByteCount = minOf(limit, segmentOffset + segmentSize) - localPos
            val sPos = segmentPos + (localPos - segmentOffset)
            // The slice wraps the string's own array as shared and not owned, so writeTo will
            // refuse to write into it through the buffer.
            val segment =
                BufferSegment(segments[s], sPos, sPos + copyByteCount, shared = true, owner = false)
            val head = buffer.head
            // An empty buffer gets a one-element circular list. Otherwise head.prev is the tail,
            // and push appends after it.
            when (head) {
                null -> {
                    segment.prev = segment
                    segment.next = segment
                    buffer.head = segment
                }
                else -> head.prev!!.push(segment)
            }
            localPos += copyByteCount
            s++
        }
        // The buffer size grows once, by the full count, after all slices are linked.
        buffer.size += byteCount
    }
}
