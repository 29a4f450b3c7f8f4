package app.valvono;

import scan.ScanCallback;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

import java.util.List;

public final class CropDocumentRunnable implements Runnable {

    public final String path;
    public final String outPath;
    /**
     * Stored as Object and cast back in run; elements that are not Double fail only when
     * ScanEnhancer reads them.
     */
    public final Object quad;
    public final double whiteThreshold;
    public final double contrast;
    public final double gamma;
    public final String imgFormat;

    public final MainActivity activity;
    public final ScanCallback callback;

    public CropDocumentRunnable(String path, String outPath,
                                List<Double> quad,
                                double whiteThreshold,
                                double contrast, double gamma,
                                String imgFormat,
                                MainActivity activity,
                                ScanCallback callback) {
        this.path = path;
        this.outPath = outPath;
        this.quad=quad;
        this.whiteThreshold=whiteThreshold;
        this.contrast=contrast;
        this.gamma=gamma;
        this.imgFormat=imgFormat;
        this.activity=activity;
        this.callback= callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        try {
            boolean success =
                    ScanEnhancer.INSTANCE.cropDocument(
                            path, outPath, (List<Double>) quad, whiteThreshold,
                            contrast, gamma, imgFormat);
            // Kind 2 selects the crop failure message; on success the callback receives outPath.
            activity.runOnUiThread(new BooleanResultRunnable(success,
                    callback, outPath, 2));

        } catch (Exception e) {
            // ErrorRunnable's message does not depend on kind; the 4 only tags the source.
            activity.runOnUiThread(new ErrorRunnable(callback ,e, 4));
        }
    }
}
