package docscanner;

import scan.ScanCallback;

/**
 * Answers the call that started the document scanner with the scanner's result.
 */
public final class ScanResultHandler {
    public final ScanCallback callback;

    public ScanResultHandler(ScanCallback callback) {
        this.callback = callback;
    }

    public final void handleResult(Object result) {
        callback.success(result);
    }
}
