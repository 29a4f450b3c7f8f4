package app.valvono;

import K1.l_2;

import java.util.List;

public final class SuccessRunnable implements Runnable {
    public final int kind;
    public final l_2 callback;
    public final List<Double> result;

    public SuccessRunnable(l_2 callback, List<Double> result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        // Forwards the list exactly as given; kind plays no part in this call.
        callback.d(result);
    }
}
