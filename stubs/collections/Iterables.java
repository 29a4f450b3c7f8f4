/*
 * Stand-in for Kotlin's collectionSizeOrDefault under the name this code calls: a collection's
 * size, or 10 for any other iterable.
 */
package collections;

import java.util.Collection;

public final class Iterables {
    private Iterables() {
    }

    public static int capacityOf(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
