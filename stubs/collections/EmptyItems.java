/*
 * Stand-in for Kotlin's empty read-only list under the name this code reads; hands on to
 * kotlin-stdlib.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyItems {
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = CollectionsKt.emptyList();

    private EmptyItems() {
    }
}
