/*
 * Stand-in for Kotlin's listOf under the name this code calls; hands on to kotlin-stdlib.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> listOf(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
