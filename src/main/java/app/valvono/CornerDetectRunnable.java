/*
 * Runs corner detection off the UI thread. It passes the mask and both sets of dimensions to
 * ScanEnhancer.cornersFromMask. It then posts either a SuccessRunnable holding the corner list or
 * an ErrorRunnable back to the activity's UI thread, so the callback runs only there.
 */
package app.valvono;

import scan.ScanCallback;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

import java.util.List;

public final class CornerDetectRunnable implements Runnable {

    /**
     * The mask is described by maskWidth and maskHeight. imageWidth and imageHeight are passed on
     * separately, so the mask and the image may differ in size.
     */
    public final byte[] mask;
    public final int maskWidth;
    public final int maskHeight;
    public final int imageWidth;
    public final int imageHeight;
    public final MainActivity activity;
    public final ScanCallback callback;

    public CornerDetectRunnable(byte[] mask, int maskWidth, int maskHeight,
                                int imageWidth, int imageHeight,
                                MainActivity activity, ScanCallback callback) {
        this.mask = mask;
        this.maskWidth = maskWidth; this.maskHeight = maskHeight;
        this.imageWidth=imageWidth; this.imageHeight=imageHeight;
        this.activity=activity; this.callback= callback;
    }

    @Override
    public final void run() {
        try {
            List<Double> corners =
                    ScanEnhancer.INSTANCE.cornersFromMask(
                            mask, maskWidth, maskHeight, imageWidth, imageHeight);
            activity.runOnUiThread(new SuccessRunnable(callback, corners, 1));

        } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(callback ,e, 1));
        }
    }
}
