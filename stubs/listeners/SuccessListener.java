/*
 * Stand-in for Google Play services' task success listener.
 */
package listeners;

public interface SuccessListener {
    void onSuccess(Object result);
}
