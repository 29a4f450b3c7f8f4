/*
 * Drives the app the way the UI would. start builds MainActivity and readies OpenCV; call packs
 * alternating keys and values into a ChannelCall and idles the main looper until an Answer is
 * recorded; photo, setOrientation and read make and inspect image files. Jobs post their answers
 * with runOnUiThread, so call must keep running the main looper rather than just wait.
 */
package co.il.cymevo.scanflow.scanflow;

import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.os.Looper;

import invocation.ChannelCall;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;

import scan.ScanCallback;

/** Plays the UI's part: starts the app, sends calls on its channel, and makes test photos. */
final class ChannelTestSupport {
    private ChannelTestSupport() {
    }

    /** Records the one answer that a call gets. */
    static final class Answer implements ScanCallback {
        Object value;
        String code;
        String message;
        Object details;
        boolean notImplemented;
        /**
         * Each callback sets done last, and call polls it to know that an answer has arrived.
         */
        boolean done;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScanEnhancer.INSTANCE.ensureOpenCv();
        return activity;
    }

    /** Sends method with the given key and value pairs, idling the main looper until answered. */
    static Answer call(MainActivity activity, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues alternates key and value, so an odd count makes the last key read past the end
        // of the array and throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Answer answer = new Answer();
        activity.messenger.send(MainActivity.CHANNEL, new ChannelCall(method, arguments), answer);
        // Two minutes, so a call that is never answered fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!answer.done) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer to " + method);
            }
            // Runs the answer runnables posted to the main looper; the short sleep lets the worker
            // thread get on between passes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answer;
    }

    /** Writes a photo of the given size and background with a filled page quad, if any. */
    static String photo(String path, int width, int height, double background, double page, Point... quad) {
        // Mat takes rows before columns, so height comes first; equal values in all three channels
        // give a gray image.
        Mat mat = new Mat(height, width, org.opencv.core.CvType.CV_8UC3, new Scalar(background, background, background));
        if (quad.length > 0) {
            Imgproc.fillConvexPoly(mat, new MatOfPoint(quad), new Scalar(page, page, page));
        }
        // OpenCV picks the file format from the path's extension.
        Imgcodecs.imwrite(path, mat);
        mat.release();
        return path;
    }

    static void setOrientation(String path, int orientation) throws Exception {
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
    }

    static Mat read(String path) {
        // IMREAD_UNCHANGED keeps the saved channel count, so a grayscale output reads back with
        // one channel.
        return Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
    }
}
