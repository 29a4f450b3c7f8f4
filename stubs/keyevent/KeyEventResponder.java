/*
 * Stand-in for the Flutter engine's key event response handler: told whether the UI handled a key
 * event.
 */
package keyevent;

public interface KeyEventResponder {
    void onHandled(boolean handled);
}
