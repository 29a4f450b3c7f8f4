/*
 * Makes a thumbnail on a worker thread. It calls ScanEnhancer.createThumbnail with source path,
 * output path and size, then posts the boolean result to the UI thread as a BooleanResultRunnable
 * with kind 0. A false result reports the thumbnail failure message, and an exception is posted as
 * an ErrorRunnable.
 */
package app.valvono;

import scan.ScanCallback;

import co.il.cymevo.scanflow.scanflow.MainActivity;
import co.il.cymevo.scanflow.scanflow.ScanEnhancer;

public final class ThumbnailRunnable implements Runnable {

    public final String path;
    public final String outPath;
    public final int size;

    public final MainActivity activity;
    public final ScanCallback callback;

    public ThumbnailRunnable(String path,
                             String outPath,
                             int size,
                             MainActivity activity,
                             ScanCallback callback) {
        this.path = path;
        this.outPath = outPath;
        this.size=size;
        this.activity=activity;
        this.callback= callback;
    }

    @Override
    public final void run() {
        try {
            boolean success =
                    ScanEnhancer.INSTANCE.createThumbnail(path, outPath, size);
            // On success the callback receives outPath, the location of the thumbnail, not the
            // source path.
            activity.runOnUiThread(new BooleanResultRunnable(
                    success, callback, outPath, 0));

        } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(callback ,e, 2));
        }
    }
}
