/*
 * Stand-in for the Android OpenCV SDK's loader: loads the natives of org.openpnp:opencv, which
 * serves org.opencv.core, imgproc and imgcodecs here, and says whether that worked.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public final class OpenCVLoader {
    private OpenCVLoader() {
    }

    public static boolean initLocal() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
