package rss;

/**
 * Static counting helpers for RSS width values. countCombinations turns a list of element widths
 * into a number by counting, for each element, the width sets that would use a smaller width at
 * that position. It leaves out sets where any element exceeds maxWidth and, when noNarrow is set,
 * sets with no width-1 element.
 */
public abstract class Combinatorics {
    // Number of ways to choose r out of n, dividing as it goes to keep the product small.
    private static int binomial(int n, int r) {
        // The larger of r and n-r sets where multiplication stops and the smaller one limits the
        // divisions. binomial(5,2) runs: 5/1 = 5, then 5·4/2 = 10, then stops at n = 3.
        int minDenominator = n - r;
        int maxDenominator = r;
        if (minDenominator > maxDenominator) {
            int swap = minDenominator;
            minDenominator = maxDenominator;
            maxDenominator = swap;
        }
        int result = 1;
        int divisor = 1;
        while (n > maxDenominator) {
            result *= n;
            if (divisor <= minDenominator) {
                // Dividing as it goes stays exact, because the product of j consecutive integers
                // is always divisible by j factorial.
                result /= divisor;
                divisor++;
            }
            n--;
        }
        // This finishes any divisions that the multiplication loop did not reach.
        while (divisor <= minDenominator) {
            result /= divisor;
            divisor++;
        }
        return result;
    }

    // Computes the value of a set of element widths limited by maxWidth.
    public static int countCombinations(int[] widths, int maxWidth, boolean noNarrow) {
        // This is the total number of modules still to be split among the remaining elements.
        int remaining = 0;
        for (int width : widths) {
            remaining += width;
        }
        int length = widths.length;
        int bar = 0;
        int value = 0;
        int narrowMask = 0;
        while (true) {
            int lastBar = length - 1;
            // The last element's width is fixed by the total, so it is never counted.
            if (bar >= lastBar) {
                return value;
            }
            int barBit = 1 << bar;
            // The bit is set while this element is tried at width 1 and cleared after that first
            // pass, so narrowMask is 0 only once no element so far has been at width 1.
            narrowMask |= barBit;
            int elementWidth = 1;
            while (elementWidth < widths[bar]) {
                int rest = remaining - elementWidth;
                int barsLeft = length - bar;
                int choose = barsLeft - 2;
                // This counts the ways to split the rest among the barsLeft-1 remaining elements
                // when each is at least 1: C(rest-1, barsLeft-2).
                int count = binomial(rest - 1, choose);
                if (noNarrow && narrowMask == 0) {
                    int minLeft = barsLeft - 1;
                    if (rest - minLeft >= minLeft) {
                        // This removes the splits in which every remaining element is at least 2
                        // wide, since then no element would be narrow.
                        count -= binomial(rest - barsLeft, choose);
                    }
                }
                // This subtracts the splits where a remaining element is wider than maxWidth. With
                // only one element left, that element takes the whole rest, so exactly one split
                // is removed when rest exceeds maxWidth.
                if (barsLeft - 1 > 1) {
                    int tooWide = 0;
                    for (int width = rest - choose; width > maxWidth; width--) {
                        tooWide += binomial(rest - width - 1, barsLeft - 3);
                    }
                    count -= tooWide * (lastBar - bar);
                } else if (rest > maxWidth) {
                    count--;
                }
                value += count;
                elementWidth++;
                narrowMask &= ~barBit;
            }
            // After the loop, elementWidth equals widths[bar], so remaining drops by this
            // element's real width.
            remaining -= elementWidth;
            bar++;
        }
    }
}
