/*
 * Passes a caught exception to the callback on the thread that runs it, under the fixed error code
 * "opencv_error".
 */
package app.valvono;

import scan.ScanCallback;

public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final ScanCallback callback;
    public final Exception error;

    public ErrorRunnable(ScanCallback callback, Exception error, int kind) {
        this.kind = kind;
        this.callback =callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // getMessage can return null, in which case the callback receives a null message.
        callback.error("opencv_error", error.getMessage(), null);
    }
}
