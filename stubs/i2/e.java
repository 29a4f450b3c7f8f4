/*
 * Stand-in for Kotlin's average of a list of doubles under the shrunk name this code calls; hands
 * on to kotlin-stdlib (NaN for an empty list).
 */
package i2;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class e {
    private e() {
    }

    public static double f(List<Double> values) {
        return CollectionsKt.averageOfDouble(values);
    }
}
