/*
 * Crops a document on a worker thread. It hands the source and output paths, corner list,
 * brightness, contrast, rotation and mode to ScanEnhancer.cropDocument. The boolean it returns is
 * posted to the UI thread as a BooleanResultRunnable with kind 2: true reports outPath to
 * callback.success, and false reports the crop failure message. A thrown exception is posted as an
 * ErrorRunnable instead.
 */
package app.valvono;

import scan.ScanCallback;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

import java.util.List;

public final class CropDocumentRunnable implements Runnable {

    public final String path;
    public final String outPath;
    public final List<Double> corners;
    public final double brightness;
    public final double contrast;
    public final double rotation;
    public final String mode;

    public final MainActivity activity;
    public final ScanCallback callback;

    public CropDocumentRunnable(String path, String outPath,
                                List<Double> corners,
                                double brightness,
                                double contrast, double rotation,
                                String mode,
                                MainActivity activity,
                                ScanCallback callback) {
        this.path = path;
        this.outPath = outPath;
        this.corners=corners;
        this.brightness=brightness;
        this.contrast=contrast;
        this.rotation=rotation;
        this.mode=mode;
        this.activity=activity;
        this.callback= callback;
    }

    @Override
    public final void run() {
        try {
            boolean success =
                    ScanEnhancer.INSTANCE.cropDocument(
                            path, outPath, corners, brightness,
                            contrast, rotation, mode);
            // outPath, not path, is the value reported on success, so the callback receives the
            // location of the cropped file.
            activity.runOnUiThread(new BooleanResultRunnable(success,
                    callback, outPath, 2));

        } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(callback ,e, 4));
        }
    }
}
