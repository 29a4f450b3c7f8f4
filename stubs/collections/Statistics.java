/*
 * Stand-in for Kotlin's first and last under the names this code calls; hands on to kotlin-stdlib.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Statistics {
    private Statistics() {
    }

    public static <T> T first(List<T> list) {
        return CollectionsKt.first(list);
    }

    public static <T> T last(List<T> list) {
        return CollectionsKt.last(list);
    }
}
