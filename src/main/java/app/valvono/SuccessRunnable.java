/*
 * Passes a list of doubles to the callback as its success value, on whatever thread runs it.
 */
package app.valvono;

import scan.ScanCallback;

import java.util.List;

public final class SuccessRunnable implements Runnable {
    public final int kind;
    public final ScanCallback callback;
    public final List<Double> result;

    public SuccessRunnable(ScanCallback callback, List<Double> result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        // The list is handed over as it is; the kind does not affect what the callback receives.
        callback.success(result);
    }
}
