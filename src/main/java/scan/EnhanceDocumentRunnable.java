/*
 * Enhances the photo at path into outPath on whichever thread runs it, then posts the outcome to
 * the activity's UI thread so the callback is answered there. A true or false result goes through
 * BooleanResultRunnable with outPath, and any exception thrown by ScanEnhancer goes through
 * ErrorRunnable instead.
 */
package scan;

import app.valvono.BooleanResultRunnable;
import app.valvono.ErrorRunnable;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

public final class EnhanceDocumentRunnable implements Runnable {

    public final String path;
    public final String outPath;

    public final MainActivity activity;
    public final ScanCallback callback;

    public EnhanceDocumentRunnable(String path,
                                   String outPath,
                                   MainActivity activity,
                                   ScanCallback callback) {
        this.path = path;
        this.outPath = outPath;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Each branch posts exactly one runnable, so the callback is answered once whether
        // enhancement returns or throws.
        try {
            boolean success = ScanEnhancer.INSTANCE.enhanceDocument(path, outPath);
            // Kind 1 selects "Enhance failed" for a false result.
            activity.runOnUiThread(new BooleanResultRunnable(
                    success, callback, outPath, 1));

        } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(callback, e, 3));
        }
    }
}
