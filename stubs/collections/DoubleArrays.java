/*
 * Stand-in for Kotlin's array max and sortedWith under the names this code calls; hands on to
 * kotlin-stdlib.
 */
package collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class DoubleArrays {
    private DoubleArrays() {
    }

    public static int max(int[] values) {
        return ArraysKt.maxOrThrow(values);
    }

    public static <T> List<T> sortedWith(T[] values, Comparator<? super T> comparator) {
        return ArraysKt.sortedWith(values, comparator);
    }
}
