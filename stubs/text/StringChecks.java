/*
 * Stand-in for Kotlin's isBlank under the name this code calls; hands on to kotlin-stdlib.
 */
package text;

import kotlin.text.StringsKt;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
