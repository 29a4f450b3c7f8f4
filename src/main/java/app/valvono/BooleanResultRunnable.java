/*
 * Turns a true/false result into a callback. True reports the given path as the success value.
 * False reports an error with code "opencv_failed" and a message picked by the kind number.
 */
package app.valvono;

import scan.ScanCallback;

public final class BooleanResultRunnable implements Runnable {
    public final int kind;
    public final boolean success;
    public final ScanCallback callback;
    public final String path;

    public BooleanResultRunnable(boolean success,
                                 ScanCallback callback,
                                 String path,
                                 int kind) {
        this.kind = kind;
        this.success = success;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        if (success) {
            callback.success(path);

        } else {
            String message;
            // The kind selects the message: 0 gives the thumbnail message and 1 the enhance
            // message. Every other value, including the 2 that CropDocumentRunnable passes, gives
            // the crop message.
            switch (kind) {
                case 0:
                    message = "Thumbnail failed";
                    break;
                case 1:
                    message = "Enhance failed";
                    break;
                default:
                    message = "OpenCV could not crop the document";
                    break;
            }
            callback.error( "opencv_failed",
                    message, null
            );
        }
    }
}
