/*
 * Base for RSS-family one-dimensional barcode readers built on ZXing's OneDReader. It holds
 * reusable arrays: eight counters, four odd and four even counts, four odd widths, and odd and
 * even rounding errors. The getters return those arrays themselves, so whatever one caller writes,
 * the next caller sees. Static helpers nudge a count by its rounding error, check four counters
 * against a width ratio and spread limit, and match counters against a pattern table.
 */
package rss;

import com.google.zxing.NotFoundException;

import com.google.zxing.oned.OneDReader;

public abstract class AbstractRssReader extends OneDReader {
    private final int[] oddCounts;
    private final int[] counters;
    private final float[] oddRoundingErrors;
    private final float[] evenRoundingErrors;
    private final int[] evenCounts;
    private final int[] oddWidths;

    protected AbstractRssReader() {
        this.oddCounts = new int[4];
        this.counters = new int[8];
        this.oddRoundingErrors = new float[4];
        this.evenRoundingErrors = new float[4];
        // These are sized from the counters: 8 / 2 = 4.
        this.evenCounts = new int[this.counters.length / 2];
        this.oddWidths = new int[this.counters.length / 2];
    }

    /**
     * Lowers the count whose error is smallest. Only a strictly smaller value moves the index, so
     * ties keep the lowest index: errors {0.3, -0.2, -0.2, 0.1} decrement counts[1]. The errors
     * array must be at least as long as counts.
     */
    protected static void decrementMinimum(int[] counts, float[] errors) {
        int index = 0;
        float min = errors[0];
        for (int i = 1; i < counts.length; i++) {
            if (errors[i] < min) {
                min = errors[i];
                index = i;
            }
        }
        counts[index] = counts[index] - 1;
    }

    /**
     * The mirror case raises the count with the largest error, again taking the first index among
     * ties.
     */
    protected static void incrementMaximum(int[] counts, float[] errors) {
        int index = 0;
        float max = errors[0];
        for (int i = 1; i < counts.length; i++) {
            if (errors[i] > max) {
                max = errors[i];
                index = i;
            }
        }
        counts[index] = counts[index] + 1;
    }

    protected static boolean isValidCounters(int[] counts) {
        int firstTwoSum = counts[0] + counts[1];
        // The first two counters must make up between 0.7916667 and 0.89285713 of the four. For
        // {6, 4, 1, 1}, 10 / 12 is about 0.833, which passes, and the largest counter, 6, is below
        // 10 times the smallest, 1.
        float ratio = ((float) firstTwoSum) / ((float) ((counts[2] + firstTwoSum) + counts[3]));
        if (!(ratio >= 0.7916667f && ratio <= 0.89285713f)) {
            return false;
        }
        int minCounter = Integer.MAX_VALUE;
        int maxCounter = Integer.MIN_VALUE;
        for (int counter : counts) {
            if (counter > maxCounter) {
                maxCounter = counter;
            }
            if (counter < minCounter) {
                minCounter = counter;
            }
        }
        // Any zero counter makes the bound 0, so non-negative counts then fail.
        return maxCounter < minCounter * 10;
    }

    protected static int findBestPattern(int[] counts, int[][] patterns) throws NotFoundException {
        for (int i = 0; i < patterns.length; i++) {
            // This returns the first pattern in array order whose variance is under 0.2, using
            // 0.45 as the per-element limit, so the order of the table decides the result when
            // several patterns would pass.
            if (patternMatchVariance(counts, patterns[i], 0.45f) < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getCounters() {
        return this.counters;
    }

    protected final int[] getOddCounts() {
        return this.oddCounts;
    }

    protected final int[] getOddWidths() {
        return this.oddWidths;
    }

    protected final float[] getEvenRoundingErrors() {
        return this.evenRoundingErrors;
    }

    protected final int[] getEvenCounts() {
        return this.evenCounts;
    }

    protected final float[] getOddRoundingErrors() {
        return this.oddRoundingErrors;
    }
}
