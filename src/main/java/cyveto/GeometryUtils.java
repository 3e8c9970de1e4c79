package cyveto;

public abstract class GeometryUtils {

    public static float distance(float aX, float aY, float bX, float bY) {
        double xDiff = aX - bX;
        double yDiff = aY - bY;
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    public static float intDistance(int aX, int aY, int bX, int bY) {
        double xDiff = aX - bX;
        double yDiff = aY - bY;
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    // Rounds half away from zero
    public static int round(float d) {
        // The cast truncates toward zero, so the offset does the rounding. Example: 2.5 gives 3
        // and -2.5 gives -3.
        return (int) (d + (d < 0.0f ? -0.5f : 0.5f));
    }

    public static int sum(int[] arr) {
        int sum = 0;
        // An empty array gives 0. Int overflow wraps without error.
        for (int i : arr) {
            sum += i;
        }
        return sum;
    }
}
