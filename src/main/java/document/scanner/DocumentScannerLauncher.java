/*
 * Launches the document scanner from an intent sender it receives as a plain object, starting it
 * for a result on the held activity. If the launch fails, it reports an error through the held
 * callback instead of throwing.
 */
package document.scanner;

import android.app.Activity;
import android.content.IntentSender;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import scan.ScanCallback;

public final class DocumentScannerLauncher implements Function1<Object, Object> {
    public final Activity activity;
    public final ScanCallback result;

    public DocumentScannerLauncher(Activity activity, ScanCallback result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object senderObject) {
        // A non-IntentSender argument throws ClassCastException here, which is not caught.
        IntentSender intentSender = (IntentSender) senderObject;

        try {
            // Android passes this request code back with the result, so result handling must match
            // the same value.
            activity.startIntentSenderForResult(
                    intentSender,
                    3548984,
                    null,
                    0,
                    0,
                    0
            );
        } catch (IntentSender.SendIntentException exception) {
            result.error("DocumentScanner", "Failed to start document scanner", null);
        }

        // Function1 requires a return value, so Unit stands in for none.
        return Unit.INSTANCE;
    }
}
