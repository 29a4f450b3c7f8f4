package sorting;

import java.util.Comparator;

import org.opencv.core.Point;

public final class PointAxisComparator implements Comparator<Point> {
    /**
     * 0 orders by x, 1 by y, and any other value, such as the 2 that ScanEnhancer passes, by
     * x + y, so the top-left corner comes first and the bottom-right last.
     */
    public final int axis;

    public PointAxisComparator(int axis) {
        this.axis = axis;
    }

    @Override
    public final int compare(Point p1, Point p2) {
        return Double.compare(key(p1), key(p2));
    }

    private double key(Point p) {
        switch (axis) {
            case 0:
                return p.x;
            case 1:
                return p.y;
            default:
                return p.x + p.y;
        }
    }
}
