package util;

import org.opencv.core.Point;

public final class QuadValidator {
    private QuadValidator() {
    }

    /**
     * True only for four corners inside [0, width) x [0, height), taken in order around a
     * quadrilateral whose edges do not cross and which encloses some area.
     */
    public static boolean isValidQuad(Point[] quad, int width, int height) {
        if (quad.length != 4) {
            return false;
        }
        for (Point p : quad) {
            // Written so that NaN coordinates fail too.
            if (!(p.x >= 0 && p.x < width && p.y >= 0 && p.y < height)) {
                return false;
            }
        }
        // A quadrilateral crosses itself when one pair of opposite edges intersects.
        if (crosses(quad[0], quad[1], quad[2], quad[3]) || crosses(quad[1], quad[2], quad[3], quad[0])) {
            return false;
        }
        // Shoelace formula: twice the signed area.
        double area = 0.0;
        for (int i = 0; i < 4; i++) {
            Point a = quad[i];
            Point b = quad[(i + 1) % 4];
            area += a.x * b.y - b.x * a.y;
        }
        return Math.abs(area) > 0.0;
    }

    private static boolean crosses(Point a, Point b, Point c, Point d) {
        return side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0;
    }

    // Positive when p lies left of the line from a to b, negative when right, zero on it.
    private static double side(Point a, Point b, Point p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }
}
