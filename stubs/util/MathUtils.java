/*
 * Stand-in for Kotlin's coerceIn and coerceAtMost under the names this code calls; hands on to
 * kotlin-stdlib.
 */
package util;

import kotlin.ranges.RangesKt;

public final class MathUtils {
    private MathUtils() {
    }

    public static double clamp(double value, double min, double max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int atMost(int value, int max) {
        return RangesKt.coerceAtMost(value, max);
    }
}
