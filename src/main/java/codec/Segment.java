package codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copied list of segments, a bit count and a terminal flag. equals and hashCode use the
 * list and the flag but not bitCount, so two instances that differ only in bit count are equal.
 * matchesSegments compares the list alone and ignores the flag.
 */
final class Segment {

    private final List segments;
    private final int bitCount;
    private final boolean terminal;

    Segment(List segments, int bitCount, boolean terminal) {
        // Copies the list, so later changes to the caller's list do not alter this instance's
        // equality or hash.
        this.segments = new ArrayList<>(segments);
        this.bitCount = bitCount;
        this.terminal = terminal;
    }

    List getSegments() {
        return segments;
    }

    int getBitCount() {
        return bitCount;
    }

    boolean matchesSegments(List segments) {
        return this.segments.equals(segments);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Segment))
            return false;
        Segment that = (Segment) other;
        return this.segments.equals(that.segments) &&
                this.terminal == that.terminal;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps hashing consistent with
        // equality.
        return this.segments.hashCode() ^ Boolean.valueOf(terminal).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + segments + " }";
    }

}
