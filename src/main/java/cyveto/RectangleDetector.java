package cyveto;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import common.BitMatrix;

/**
 * Finds the corners of a black region by growing a box from a seed point until all four of its
 * borders are white, then searching diagonally in from each corner.
 */
public final class RectangleDetector {
    private final BitMatrix bitMatrix;
    private final int bottom;
    private final int height;
    private final int left;
    private final int right;
    private final int top;
    private final int width;

    private ResultPoint[] createCorners(ResultPoint blackPoint, ResultPoint blackPoint2, ResultPoint blackPoint3, ResultPoint blackPoint4) {
        float z = blackPoint.getX();
        float d = blackPoint.getY();
        float z2 = blackPoint2.getX();
        float d2 = blackPoint2.getY();
        float z3 = blackPoint3.getX();
        float d3 = blackPoint3.getY();
        float z4 = blackPoint4.getX();
        float d4 = blackPoint4.getY();
        // The points arrive as bottom-right, bottom-left, top-right and top-left. Which side of
        // the image centre the first lies on decides the output order and the sign of each
        // one-pixel shift.
        if (z < ((float) this.width) / 2.0f) {
            return new ResultPoint[]{new ResultPoint(z4 - 1.0f, d4 + 1.0f), new ResultPoint(z2 + 1.0f, d2 + 1.0f), new ResultPoint(z3 - 1.0f, d3 - 1.0f), new ResultPoint(z + 1.0f, d - 1.0f)};
        }
        return new ResultPoint[]{new ResultPoint(z4 + 1.0f, d4 + 1.0f), new ResultPoint(z2 + 1.0f, d2 - 1.0f), new ResultPoint(z3 - 1.0f, d3 + 1.0f), new ResultPoint(z - 1.0f, d - 1.0f)};
    }

    /**
     * Checks from start to end inclusive. Horizontal reads row `other`; otherwise it reads column
     * `other`.
     */
    private boolean hasBlackAlongLine(int start, int end, int other, boolean horizontal) {
        int a = start;
        if (horizontal) {
            while (a <= end) {
                if (this.bitMatrix.get(a, other)) {
                    return true;
                }
                a++;
            }
        } else {
            while (a <= end) {
                if (this.bitMatrix.get(other, a)) {
                    return true;
                }
                a++;
            }
        }
        return false;
    }

    private ResultPoint findBlackPointBetween(float ax, float ay, float bx, float by) {
        // k is the rounded length, so there is about one sample per pixel. Point a is sampled but
        // b is not. Example: (0,3) to (3,0) gives length 4.24, so k=4 and the step is
        // (0.75,-0.75). When the points coincide, k is 0 and the loop never runs, so the result is
        // null.
        int k = GeometryUtils.round(GeometryUtils.distance(ax, ay, bx, by));
        float xDiff = (bx - ax) / ((float) k);
        float yDiff = (by - ay) / ((float) k);
        for (int i = 0; i < k; i++) {
            float f = (float) i;
            int x = GeometryUtils.round((xDiff * f) + ax);
            int y = GeometryUtils.round((f * yDiff) + ay);
            if (this.bitMatrix.get(x, y)) {
                return new ResultPoint((float) x, (float) y);
            }
        }
        return null;
    }

    public RectangleDetector(BitMatrix image) throws NotFoundException {
        // Starts from a 10-pixel box at the image centre.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.bitMatrix = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Example: initSize 10 and x=50 give left 45 and right 55. An odd size loses one pixel to
        // integer division.
        int halfsize = initSize / 2;
        this.left = x - halfsize;
        this.right = x + halfsize;
        this.top = y - halfsize;
        this.bottom = y + halfsize;
        // bottom and right are pixel indices, so they must stay below height and width. A start
        // box touching or crossing the edge fails at once.
        if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    public ResultPoint[] detect() throws NotFoundException {
        boolean sizeExceeded = false;
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;
        boolean aBlackPointFoundOnBorder = true;
        // Grow the rectangle until all four borders are white or the image edge is reached
        while (true) {
            if (!aBlackPointFoundOnBorder) {
                break;
            }
            boolean shift = false;
            boolean rightBorderNotWhite = true;
            // Until black has been seen on this side, the border keeps moving past white columns.
            // After that, it stops at the first all-white column.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < this.width) {
                rightBorderNotWhite = hasBlackAlongLine(top, bottom, right, false);
                if (rightBorderNotWhite) {
                    right++;
                    shift = true;
                    atLeastOneBlackPointFoundOnRight = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }
            // Reaching the image edge means the region is not enclosed by white, so detection
            // fails.
            if (right >= this.width) {
                sizeExceeded = true;
                break;
            }
            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < this.height) {
                bottomBorderNotWhite = hasBlackAlongLine(left, right, bottom, true);
                if (bottomBorderNotWhite) {
                    bottom++;
                    shift = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }
            if (bottom >= this.height) {
                sizeExceeded = true;
                break;
            }
            boolean leftBorderNotWhite = true;
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = hasBlackAlongLine(top, bottom, left, false);
                if (leftBorderNotWhite) {
                    left--;
                    shift = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }
            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotWhite = hasBlackAlongLine(left, right, top, true);
                if (topBorderNotWhite) {
                    top--;
                    shift = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }
            // Another pass runs only if some border moved. The box is final once all four borders
            // stay put in one pass.
            aBlackPointFoundOnBorder = shift;
        }
        if (sizeExceeded) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Diagonals of growing length are cut across each corner, nearest first, and the first
        // black pixel found becomes that corner. The box width caps the length.
        int maxSize = right - left;
        ResultPoint pointA = null;
        int x = 1;
        while (pointA == null && x < maxSize) {
            // Bottom-left corner.
            pointA = findBlackPointBetween(left, bottom - x, left + x, bottom);
            x++;
        }
        if (pointA == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint pointB = null;
        int x2 = 1;
        while (pointB == null && x2 < maxSize) {
            // Top-left corner.
            pointB = findBlackPointBetween(left, top + x2, left + x2, top);
            x2++;
        }
        if (pointB == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int x3 = 1;
        ResultPoint pointC = null;
        while (pointC == null && x3 < maxSize) {
            // Top-right corner.
            pointC = findBlackPointBetween(right, top + x3, right - x3, top);
            x3++;
        }
        if (pointC == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint pointD = null;
        int x4 = 1;
        while (pointD == null && x4 < maxSize) {
            // Bottom-right corner.
            pointD = findBlackPointBetween(right, bottom - x4, right - x4, bottom);
            x4++;
        }
        if (pointD == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return createCorners(pointD, pointA, pointC, pointB);
    }
}
