/*
 * Immutable pair of ints whose equality and hash depend on both values.
 */
package rss;

public class IntPair {
    private final int x;
    private final int y;

    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public final int getX() {
        return this.x;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof IntPair)) {
            return false;
        }
        IntPair intPair = (IntPair) obj;
        if (this.x == intPair.x && this.y == intPair.y) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // The XOR hash gives equal pairs equal hashes; swapped pairs such as (3,5) and (5,3) both
        // hash to 6.
        return this.x ^ this.y;
    }

    /**
     * The text form is x(y), so (7,2) prints as "7(2)".
     */
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.x);
        stringBuilder.append("(");
        stringBuilder.append(this.y);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }
}
