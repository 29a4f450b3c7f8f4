/*
 * Stand-in for Kotlin's Unit under the name this code reads; hands on to kotlin-stdlib.
 */
package core;

import kotlin.Unit;

public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
