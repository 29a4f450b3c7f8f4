/*
 * Stand-in for Google Play services' task failure listener.
 */
package listeners;

public interface FailureListener {
    void onFailure(Exception exception);
}
