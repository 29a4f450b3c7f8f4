/*
 * Checks QuadValidator.isValidQuad directly, without Robolectric, in a 100x80 frame, with corners
 * given as flat x,y lists.
 */
package co.il.cymevo.scanflow.scanflow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Point;

import util.QuadValidator;

/** The quad rule that cropping and both corner detectors rest on. */
public class QuadValidatorTest {
    private static boolean valid(double... xy) {
        Point[] quad = new Point[xy.length / 2];
        for (int i = 0; i < quad.length; i++) {
            quad[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return QuadValidator.isValidQuad(quad, 100, 80);
    }

    @Test
    public void takesFourCornersInsideTheFrameAroundAnArea() {
        assertTrue(valid(10, 10, 90, 5, 95, 70, 5, 75));
        // Concave, but its edges don't cross.
        assertTrue(valid(10, 10, 50, 40, 90, 10, 50, 70));
    }

    @Test
    public void refusesCrossingFlatOrOutsideQuadsAndOtherCounts() {
        // In turn: edges that cross, four points on one line, an x of 100 equal to the width, a
        // NaN y, and only three corners.
        assertFalse(valid(10, 10, 90, 70, 90, 10, 10, 70));
        assertFalse(valid(10, 10, 50, 10, 90, 10, 70, 10));
        assertFalse(valid(10, 10, 100, 10, 90, 70, 10, 70));
        assertFalse(valid(10, 10, 90, 10, 90, 70, 10, Double.NaN));
        assertFalse(valid(10, 10, 90, 10, 90, 70));
    }
}
