package docscanner;

import scan.ScanCallback;

/**
 * Answers the call that started the document scanner when the scanner can't start.
 */
public final class ScannerDelegate {
    public final String tag;
    public final ScanCallback callback;

    public ScannerDelegate(String tag, ScanCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    // The error is reported under the delegate's tag, with the exception's message as details.
    public final void reportError(String message, Exception exception) {
        callback.error(tag, message, exception.getMessage());
    }
}
