/*
 * Stand-in for Kotlin's DoubleArray.asList under the shrunk name this code calls; hands on to
 * kotlin-stdlib.
 */
package i2;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class c_2 {
    private c_2() {
    }

    public static List<Double> f(double[] values) {
        return ArraysKt.asList(values);
    }
}
