/*
 * Stand-in for Kotlin's parameter null check under the name this code calls; hands on to
 * kotlin-stdlib.
 */
package checks;

import kotlin.jvm.internal.Intrinsics;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
