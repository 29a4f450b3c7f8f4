/*
 * Stand-in for Kotlin's one-argument function type under the name this code implements.
 */
package functions;

import kotlin.jvm.functions.Function1;

public interface UnaryFunction extends Function1<Object, Object> {
}
