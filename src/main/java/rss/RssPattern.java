/*
 * Holds a decoded RSS pattern value together with its start/end array and two ResultPoints at the
 * start and end columns of the given row. Equality and hash depend only on the value.
 */
package rss;

import com.google.zxing.ResultPoint;

public final class RssPattern {
    private final int[] startEnd;
    private final ResultPoint[] resultPoints;
    private final int value;

    public RssPattern(int value, int[] startEnd, int start, int end, int rowNumber) {
        this.value = value;
        // The array reference itself is kept, so later writes by the caller show through
        // getStartEnd.
        this.startEnd = startEnd;
        float y = (float) rowNumber;
        // Both points share y = rowNumber.
        this.resultPoints = new ResultPoint[]{new ResultPoint((float) start, y), new ResultPoint((float) end, y)};
    }

    public ResultPoint[] getResultPoints() {
        return this.resultPoints;
    }

    public int[] getStartEnd() {
        return this.startEnd;
    }

    public int getValue() {
        return this.value;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RssPattern)) {
            return false;
        }
        // Positions are ignored here, so two patterns with the same value found in different
        // places are equal.
        if (this.value == ((RssPattern) obj).value) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return this.value;
    }
}
