package app.valvono;

import K1.l_2;

public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final l_2 callback;
    public final Exception error;

    public ErrorRunnable(l_2 callback, Exception error, int kind) {
        this.kind = kind;
        this.callback =callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // Always reported under "opencv_error"; the message is null if the exception carries none.
        callback.a("opencv_error", error.getMessage(), null);
    }
}
