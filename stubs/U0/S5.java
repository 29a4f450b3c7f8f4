/*
 * Stand-in for the base class that ExecutorHolder extends under its shrunk name; the code calls
 * none of its members.
 */
package U0;

public abstract class S5 {
}
