/*
 * Stand-in for the Flutter engine's method call result: each call is answered once, with a value,
 * an error or as not implemented.
 */
package scan;

public interface ScanCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
