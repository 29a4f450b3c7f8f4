/*
 * Orders points by the angle each makes around a fixed centre, so a sort with it walks the points
 * around that centre in one turning direction.
 */
package app.valvono;

import java.util.Comparator;

import org.opencv.core.Point;

public final class AngleComparator implements Comparator<Point> {

    /**
     * The constructor takes the y coordinate before x, so callers must pass (centerY, centerX) in
     * that order.
     */
    public final double centerY;
    public final double centerX;

    public AngleComparator(double centerY, double centerX) {
        this.centerY = centerY;
        this.centerX = centerX;
    }

    @Override
    public final int compare(Point p1, Point p2) {
        // atan2 gives angles in (-π, π]. With centre (0,0), point (1,0) gets 0 and (0,1) gets π/2,
        // so (1,0) sorts first. In image coordinates y grows downward, so a rising angle runs
        // clockwise on screen.
        double angle1 = Math.atan2(p1.y - centerY, p1.x - centerX);
        double angle2 = Math.atan2(p2.y - centerY, p2.x - centerX);
        return Double.compare(angle1, angle2);
    }
}
