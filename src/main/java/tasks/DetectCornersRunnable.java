/*
 * Detects the document corners in the photo at path and answers on the UI thread. Calling
 * documentScanner() from run means the scanner is built on the executor's single worker the first
 * time a detection runs there. The same kind value goes to both the success and the error
 * runnable.
 */
package tasks;

import app.valvono.ErrorRunnable;
import app.valvono.SuccessRunnable;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

import java.util.List;

import scan.ScanCallback;

/**
 * Runs the activity's DocumentScanner off the UI thread, and posts either the size and corners or
 * the error back to it.
 */
public final class DetectCornersRunnable implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final ScanCallback callback;
    public final int kind;

    public DetectCornersRunnable(MainActivity activity, String path, ScanCallback callback, int kind) {
        this.activity = activity;
        this.path = path;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            // Going by DetectCornersTest, a found page gives width, height, then four x,y pairs,
            // and a photo with no page gives an empty list.
            List<Double> corners =
                    ScanEnhancer.INSTANCE.detectDocumentCorners(path, activity.documentScanner());
            activity.runOnUiThread(new SuccessRunnable(callback, corners, kind));

        } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(callback, e, kind));
        }
    }
}
