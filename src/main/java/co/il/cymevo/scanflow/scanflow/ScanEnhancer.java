/*
 * Turns photographed pages into cropped, cleaned document images with OpenCV. Every public
 * operation first calls ensureOpenCv, then loads the photo through loadOriented so that pixels and
 * corner coordinates share the upright orientation. Corners come from an external detector or from
 * a segmentation mask, and both paths return them through orderCorners as eight doubles in
 * top-left, top-right, bottom-right, bottom-left order. cropDocument reads that same order back to
 * warp, rotate, adjust and filter the page before writing it. Each method releases the native Mats
 * it creates in finally blocks, and its output goes to a file.
 */
package co.il.cymevo.scanflow.scanflow;

import app.valvono.DocumentScanner;

import exif.ExifReader;
import exif.ExifTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import sorting.PointAxisComparator;

import util.QuadValidator;

public final class ScanEnhancer {
    /**
     * Set only after a successful native load. The flag is volatile so that other threads see it,
     * but two threads can still both run initLocal before either one stores the result.
     */
    private static volatile boolean openCvReady;
    /**
     * Stateless singleton: the only shared state is the static openCvReady flag.
     */
    public static final ScanEnhancer INSTANCE = new ScanEnhancer();

    private ScanEnhancer() {
    }

    /**
     * Returns the cached success at once. A failed load is not remembered, so each later call
     * tries initLocal again.
     */
    public final boolean ensureOpenCv() {
        if (openCvReady) {
            return true;
        }
        boolean initLocal = OpenCVLoader.initLocal();
        openCvReady = initLocal;
        return initLocal;
    }

    public final Mat loadOriented(String inputPath) {
        // Flag 129 is IMREAD_COLOR combined with IMREAD_IGNORE_ORIENTATION, so the decoder returns
        // a 3-channel BGR image and leaves the EXIF rotation to the switch below.
        Mat imread = Imgcodecs.imread(inputPath, Imgcodecs.IMREAD_COLOR | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
        if (!imread.empty()) {
            // Any failure reading EXIF falls through to the catch and returns the image as
            // decoded, unrotated. Only an empty decode skips this block entirely.
            try {
                ExifReader exifReader = new ExifReader(inputPath);
                ExifTag orientationTag = exifReader.getAttribute("Orientation");
                // A missing or unparsable Orientation tag counts as 1, meaning already upright,
                // and the default branch returns the Mat unchanged.
                int orientation = 1;
                if (orientationTag != null) {
                    try {
                        orientation = orientationTag.getIntValue(exifReader.byteOrder);
                    } catch (NumberFormatException ignored) {
                        orientation = 1;
                    }
                }
                // Each branch hands back a new Mat and releases the decoded one, so the caller
                // always owns exactly one Mat. Codes 2 to 8 are the standard EXIF flips and
                // rotations, mapped onto OpenCV flip codes (1 horizontal, 0 vertical, -1 both) and
                // rotate codes (0 clockwise, 1 half turn, 2 counter-clockwise).
                switch (orientation) {
                    case 2:
                        Mat flipped = new Mat();
                        Core.flip(imread, flipped, 1);
                        imread.release();
                        return flipped;
                    case 3:
                        Mat rotated180 = new Mat();
                        Core.rotate(imread, rotated180, Core.ROTATE_180);
                        imread.release();
                        return rotated180;
                    case 4:
                        Mat flippedVertically = new Mat();
                        Core.flip(imread, flippedVertically, 0);
                        imread.release();
                        return flippedVertically;
                    case 5:
                        Mat transposed = new Mat();
                        Core.transpose(imread, transposed);
                        imread.release();
                        return transposed;
                    case 6:
                        Mat rotatedClockwise = new Mat();
                        Core.rotate(imread, rotatedClockwise, Core.ROTATE_90_CLOCKWISE);
                        imread.release();
                        return rotatedClockwise;
                    case 7:
                        Mat transposedFirst = new Mat();
                        Core.transpose(imread, transposedFirst);
                        imread.release();
                        Mat transverse = new Mat();
                        Core.flip(transposedFirst, transverse, -1);
                        transposedFirst.release();
                        return transverse;
                    case 8:
                        Mat rotatedCounterClockwise = new Mat();
                        Core.rotate(imread, rotatedCounterClockwise, Core.ROTATE_90_COUNTERCLOCKWISE);
                        imread.release();
                        return rotatedCounterClockwise;
                    default:
                        return imread;
                }
            } catch (Exception ignored) {
            }
        }
        return imread;
    }

    /**
     * Returns an empty list when OpenCV or the image is unavailable, or when the detector returns
     * null. Otherwise it returns ten values: the oriented image width and height, then four
     * ordered corners in full-resolution pixels.
     */
    public final List<Double> detectDocumentCorners(String inputPath, DocumentScanner detector) throws Exception {
        if (!ensureOpenCv()) {
            return CollectionsKt.emptyList();
        }
        Mat loadOriented = loadOriented(inputPath);
        if (loadOriented.empty()) {
            loadOriented.release();
            return CollectionsKt.emptyList();
        }
        int cols = loadOriented.cols();
        int rows = loadOriented.rows();
        // Caps the longer side at 1100 pixels for detection and never enlarges. For example, a
        // 4400x3300 photo gives scale 0.25 and is scaled to 1100x825.
        double scale = Math.min(1.0d, 1100.0d / Math.max(cols, rows));
        Mat scaled = new Mat();
        // Scale factors within 0.001 of 1 copy the image instead of resizing, so a 1100-pixel
        // image is not resampled.
        if (scale < 0.999d) {
            // Interpolation 3 is INTER_AREA, suited to shrinking.
            Imgproc.resize(loadOriented, scaled, new Size(cols * scale, rows * scale), 0.0d, 0.0d, Imgproc.INTER_AREA);
        } else {
            loadOriented.copyTo(scaled);
        }
        try {
            Point[] corners = detector.detectCorners(scaled);
            if (corners == null) {
                return CollectionsKt.emptyList();
            }
            // Corners are ordered while still in detector coordinates. Uniform scaling keeps that
            // order valid in full-resolution coordinates.
            List<Double> ordered = orderCorners(corners);
            ArrayList<Double> scaledCorners = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ordered, 10));
            Iterator<Double> it = ordered.iterator();
            int index = 0;
            while (true) {
                boolean hasNext = it.hasNext();
                double factor;
                if (hasNext) {
                    double doubleValue = it.next().doubleValue();
                    int nextIndex = index + 1;
                    if (index >= 0) {
                        // Even entries are x coordinates, odd entries are y coordinates
                        if (index % 2 == 0) {
                            // The factor maps detector pixels back to the original. In the
                            // 4400x3300 example, x is multiplied by 4400/1100 = 4 and y by
                            // 3300/825 = 4.
                            factor = (double) cols / scaled.cols();
                        } else {
                            factor = (double) rows / scaled.rows();
                        }
                        scaledCorners.add(doubleValue * factor);
                        index = nextIndex;
                    } else {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                } else {
                    // The oriented image size leads the list, so callers can read coordinates
                    // relative to the image they came from.
                    List<Double> imageSize = CollectionsKt.listOf(new Double[]{(double) cols, (double) rows});
                    ArrayList<Double> result = new ArrayList<>(imageSize.size() + scaledCorners.size());
                    result.addAll(imageSize);
                    result.addAll(scaledCorners);
                    return result;
                }
            }
        } finally {
            // Both Mats are released on every path, including when the detector throws or returns
            // null.
            loadOriented.release();
            scaled.release();
        }
    }

    /**
     * maskBytes is read as a maskHeight by maskWidth single-channel grid in row-major order. A
     * shorter array yields an empty list rather than a partial read. The returned corners are
     * scaled into an imageWidth by imageHeight frame.
     */
    public final List<Double> cornersFromMask(byte[] maskBytes, int maskWidth, int maskHeight, int imageWidth, int imageHeight) {
        if (!ensureOpenCv() || maskBytes.length < maskWidth * maskHeight) {
            return CollectionsKt.emptyList();
        }
        Mat mask = new Mat(maskHeight, maskWidth, CvType.CV_8UC1);
        mask.put(0, 0, maskBytes);
        // A 5x5 rectangular kernel (shape 0) is shared by both morphology passes.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5.0d, 5.0d));
        Mat closed = new Mat();
        Mat opened = new Mat();
        Mat binary = new Mat();
        Mat hierarchy = new Mat();
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        try {
            Point anchor = new Point(-1.0d, -1.0d);
            // Closing (op 3), run twice, fills small holes in the mask. The single opening (op 2)
            // that follows removes specks, before thresholding at 127 turns the mask strictly
            // binary.
            Imgproc.morphologyEx(mask, closed, Imgproc.MORPH_CLOSE, kernel, anchor, 2);
            Imgproc.morphologyEx(closed, opened, Imgproc.MORPH_OPEN, kernel);
            Imgproc.threshold(opened, binary, 127.0d, 255.0d, Imgproc.THRESH_BINARY);
            // Mode 0 keeps only outer contours and method 2 compresses straight runs, so the
            // largest contour outlines the page blob.
            Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours.isEmpty()) {
                return CollectionsKt.emptyList();
            }
            // Computed in double to avoid int overflow for large masks.
            double maskArea = (double) maskWidth * maskHeight;
            MatOfPoint largest = null;
            double largestArea = -1.0d;
            for (MatOfPoint contour : contours) {
                double area = Math.abs(Imgproc.contourArea(contour));
                if (area > largestArea) {
                    largest = contour;
                    largestArea = area;
                }
            }
            // The blob must cover at least 0.8% of the mask. A 256x256 mask needs an area of about
            // 524 pixels, and smaller blobs give an empty list.
            if (largest != null && largestArea >= maskArea * 0.008d) {
                // Try increasingly coarse approximations until a convex quadrilateral appears
                double[] epsilons = {0.02d, 0.03d, 0.04d, 0.05d};
                // approxPolyDP and arcLength need floating-point points, so the integer contour is
                // copied into a MatOfPoint2f.
                MatOfPoint2f contour2f = new MatOfPoint2f(largest.toArray());
                double arcLength = Imgproc.arcLength(contour2f, true);
                Point[] quad = null;
                for (int i = 0; i < 4; i++) {
                    double epsilon = epsilons[i];
                    MatOfPoint2f approx = new MatOfPoint2f();
                    // Epsilon is a fraction of the closed perimeter. For a perimeter of 1000, the
                    // tolerances tried are 20, 30, 40 and 50 pixels, and the first result that is
                    // a convex four-point polygon wins.
                    Imgproc.approxPolyDP(contour2f, approx, epsilon * arcLength, true);
                    Point[] array = approx.toArray();
                    approx.release();
                    if (array.length == 4) {
                        MatOfPoint candidate = new MatOfPoint(array);
                        boolean isContourConvex = Imgproc.isContourConvex(candidate);
                        candidate.release();
                        if (isContourConvex) {
                            quad = array;
                            break;
                        }
                    }
                }
                contour2f.release();
                // When no tolerance yields a convex quadrilateral, the minimum-area rotated
                // rectangle around the contour's points supplies the four corners instead.
                if (quad == null) {
                    MatOfPoint2f contourPoints = new MatOfPoint2f(largest.toArray());
                    RotatedRect minAreaRect = Imgproc.minAreaRect(contourPoints);
                    contourPoints.release();
                    Point[] boxPoints = new Point[4];
                    minAreaRect.points(boxPoints);
                    quad = new Point[4];
                    for (int i = 0; i < 4; i++) {
                        quad[i] = boxPoints[i];
                    }
                }
                // Mask and image may differ in aspect, so x and y are scaled separately. A 256x256
                // mask mapped to a 1024x768 image uses 4 and 3.
                double scaleX = imageWidth / (double) maskWidth;
                double scaleY = imageHeight / (double) maskHeight;
                Point[] imageCorners = new Point[4];
                for (int i = 0; i < 4; i++) {
                    Point corner = quad[i];
                    imageCorners[i] = new Point(corner.x * scaleX, corner.y * scaleY);
                }
                // Ordered after scaling, because non-uniform scaling can change which point has
                // the largest x - y.
                return orderCorners(imageCorners);
            }
            return CollectionsKt.emptyList();
        } finally {
            mask.release();
            kernel.release();
            closed.release();
            opened.release();
            binary.release();
            hierarchy.release();
            // findContours allocated each contour natively, so each one is released individually.
            for (MatOfPoint contour : contours) {
                contour.release();
            }
        }
    }

    /**
     * corners must hold at least eight values, read as top-left, top-right, bottom-right,
     * bottom-left x,y pairs in oriented-image pixels (the order orderCorners produces); entries
     * beyond eight are ignored. rotation is in degrees. Returns false when OpenCV or the image is
     * missing, and otherwise the imwrite result.
     */
    public final boolean cropDocument(String inputPath, String outputPath, List<Double> corners, double brightness, double contrast, double rotation, String mode) {
        if (!ensureOpenCv() || corners.size() < 8) {
            return false;
        }
        Mat loadOriented = loadOriented(inputPath);
        if (loadOriented.empty()) {
            loadOriented.release();
            return false;
        }
        // Every intermediate Mat is registered here so that the finally block frees it, even when
        // a filter throws midway.
        ArrayList<Mat> created = new ArrayList<>();
        try {
            Point topLeft = new Point(corners.get(0).doubleValue(), corners.get(1).doubleValue());
            Point topRight = new Point(corners.get(2).doubleValue(), corners.get(3).doubleValue());
            Point bottomRight = new Point(corners.get(4).doubleValue(), corners.get(5).doubleValue());
            Point bottomLeft = new Point(corners.get(6).doubleValue(), corners.get(7).doubleValue());
            Point[] pointArr = {topLeft, topRight, bottomRight, bottomLeft};
            // Passes the image size plus one as the bounds, so corners lying exactly on the right
            // or bottom edge are still accepted. An invalid quad throws instead of returning
            // false.
            if (!QuadValidator.isValidQuad(pointArr, loadOriented.cols() + 1, loadOriented.rows() + 1)) {
                throw new IllegalArgumentException("Select four non-crossing document corners before applying the crop.");
            }
            // Output width is the longer of the top and bottom edges, and height the longer of the
            // two sides, so neither axis is shrunk. A 400x300 rectangle yields a 400x300 output,
            // and degenerate edges are clamped to at least 1 pixel.
            double width = Math.max(distance(bottomRight, bottomLeft), distance(topRight, topLeft));
            if (width < 1.0d) {
                width = 1.0d;
            }
            double height = Math.max(distance(topRight, bottomRight), distance(topLeft, bottomLeft));
            if (height < 1.0d) {
                height = 1.0d;
            }
            Mat sourceQuad = new MatOfPoint2f(pointArr);
            // Maps the corners onto the output's pixel centres 0 to width - 1, so the page fills
            // the whole output.
            Mat targetQuad = new MatOfPoint2f(new Point(0.0d, 0.0d), new Point(width - 1.0d, 0.0d), new Point(width - 1.0d, height - 1.0d), new Point(0.0d, height - 1.0d));
            Mat perspectiveTransform = Imgproc.getPerspectiveTransform(sourceQuad, targetQuad);
            Mat warped = new Mat();
            created.add(warped);
            // Linear interpolation with a constant white border, so any area outside the source
            // comes out white rather than black.
            Imgproc.warpPerspective(loadOriented, warped, perspectiveTransform, new Size(width, height), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255.0d, 255.0d, 255.0d));
            sourceQuad.release();
            targetQuad.release();
            perspectiveTransform.release();
            Mat mat = warped;
            // Turns of half a degree or less are skipped. The rotation keeps the same canvas size
            // around the centre, so corners of the page can be cut off, and uncovered areas are
            // filled with white.
            if (Math.abs(rotation) > 0.5d) {
                Mat rotationMatrix2D = Imgproc.getRotationMatrix2D(new Point(mat.cols() / 2.0d, mat.rows() / 2.0d), rotation, 1.0d);
                Mat rotated = new Mat();
                created.add(rotated);
                Imgproc.warpAffine(mat, rotated, rotationMatrix2D, mat.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255.0d, 255.0d, 255.0d));
                rotationMatrix2D.release();
                mat = rotated;
            }
            // Maps the contrast input to a gain within [0.4, 2]. Contrast 0.5 gives 1.3, and -2
            // gives -0.2, which is raised to 0.4.
            double contrastGain = RangesKt.coerceIn((0.6d * contrast) + 1.0d, 0.4d, 2.0d);
            // Brightness is scaled by 48 and limited to plus or minus 80. Brightness 1 adds 48,
            // and 2 would add 96 but is capped at 80.
            double brightnessOffset = RangesKt.coerceIn(48.0d * brightness, -80.0d, 80.0d);
            Mat result = new Mat();
            created.add(result);
            // Type -1 keeps the 8-bit type, so the result is saturated to the range 0 to 255. This
            // adjusted image is what the photograph, enhancedColor and unknown modes write.
            mat.convertTo(result, -1, contrastGain, brightnessOffset);
            switch (mode) {
                case "photograph": {
                    Mat blurred = new Mat();
                    created.add(blurred);
                    Imgproc.GaussianBlur(result, blurred, new Size(0.0d, 0.0d), 1.2d);
                    // Unsharp mask written back in place: 1.35 times the image minus 0.35 times
                    // its blur, which sharpens edges while keeping flat areas at the same level.
                    Core.addWeighted(result, 1.35d, blurred, -0.35d, 0.0d, result);
                    break;
                }
                case "enhancedColor": {
                    Mat lab = new Mat();
                    created.add(lab);
                    // Code 44 converts BGR to Lab. CLAHE is applied to channel 0 (lightness) only,
                    // so local contrast rises while colours stay as they were, and code 56
                    // converts back into result.
                    Imgproc.cvtColor(result, lab, Imgproc.COLOR_BGR2Lab);
                    ArrayList<Mat> channels = new ArrayList<>(3);
                    Core.split(lab, channels);
                    // split allocates the channel Mats, so they are added to the cleanup list.
                    created.addAll(channels);
                    Imgproc.createCLAHE(2.0d, new Size(8.0d, 8.0d)).apply(channels.get(0), channels.get(0));
                    Core.merge(channels, lab);
                    Imgproc.cvtColor(lab, result, Imgproc.COLOR_Lab2BGR);
                    break;
                }
                case "blackAndWhite":
                    // cleanDocument reads mat, the warped or rotated image before the adjustment,
                    // and overwrites result. The gain and offset are therefore applied once,
                    // afterwards, to the cleaned page.
                    cleanDocument(mat, result, mode.equals("blackAndWhite"));
                    result.convertTo(result, -1, contrastGain, brightnessOffset);
                    break;
                case "automatic":
                    // Passes false here, so automatic runs the same clean-up as blackAndWhite but
                    // without the final adaptive threshold.
                    cleanDocument(mat, result, mode.equals("blackAndWhite"));
                    result.convertTo(result, -1, contrastGain, brightnessOffset);
                    break;
                default:
                    break;
            }
            return Imgcodecs.imwrite(outputPath, result);
        } finally {
            loadOriented.release();
            Iterator<Mat> it = created.iterator();
            while (it.hasNext()) {
                it.next().release();
            }
        }
    }

    /**
     * Writes a single-channel grayscale copy (code 6 is BGR to gray) of the upright image, and
     * nothing more.
     */
    public final boolean enhanceDocument(String inputPath, String outputPath) {
        if (!ensureOpenCv()) {
            return false;
        }
        Mat loadOriented = loadOriented(inputPath);
        if (loadOriented.empty()) {
            loadOriented.release();
            return false;
        }
        Mat gray = new Mat();
        try {
            Imgproc.cvtColor(loadOriented, gray, Imgproc.COLOR_BGR2GRAY);
            return Imgcodecs.imwrite(outputPath, gray);
        } finally {
            loadOriented.release();
            gray.release();
        }
    }

    public final boolean createThumbnail(String inputPath, String outputPath, int maxDimension) {
        if (!ensureOpenCv()) {
            return false;
        }
        Mat loadOriented = loadOriented(inputPath);
        if (loadOriented.empty()) {
            loadOriented.release();
            return false;
        }
        Mat thumbnail = new Mat();
        try {
            // Output width is always maxDimension, whatever the orientation, and height keeps the
            // aspect ratio. A 4000x3000 image with 400 gives 400x300, and a very wide image still
            // gets a height of at least 1.
            int rows = (int) ((double) loadOriented.rows() * maxDimension / loadOriented.cols());
            if (rows < 1) {
                rows = 1;
            }
            Imgproc.resize(loadOriented, thumbnail, new Size(maxDimension, rows), 0.0d, 0.0d, Imgproc.INTER_AREA);
            return Imgcodecs.imwrite(outputPath, thumbnail);
        } finally {
            loadOriented.release();
            thumbnail.release();
        }
    }

    /**
     * Expects source to be 8-bit, 3-channel BGR, since rows are read as three bytes per pixel;
     * target is created as the same size in that format and stays owned by the caller. The page
     * background is estimated on a copy at most 1000 pixels on its long side. Then either every
     * channel is divided by a colour background (uneven, unsaturated lighting) or white-balanced
     * luminance is divided by a grayscale background, which pushes the paper towards near-white.
     */
    private final void cleanDocument(Mat source, Mat target, boolean adaptiveThreshold) {
        Mat small = new Mat();
        Mat background = new Mat();
        Mat backgroundFull = new Mat();
        Mat colorBackground = new Mat();
        Mat colorBackgroundFull = new Mat();
        Mat gray = new Mat();
        boolean useShading = false;
        double scale = Math.min(1.0d, 1000.0d / Math.max(source.cols(), source.rows()));
        // The kernel is odd, at least 15, and about 7% of the downscaled short side. For a
        // 3000x2000 source, the scale is 1/3, giving 46.7, which is truncated to 46 and made odd
        // as 47.
        double kernelSize = Math.max(15, (int) (Math.min(source.cols(), source.rows()) * scale * 0.07d) | 1);
        // Shape 2 is an ellipse. Closing with it removes dark strokes narrower than the kernel,
        // leaving an estimate of paper brightness.
        Mat structuringElement = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(kernelSize, kernelSize));
        try {
            double width = Math.max(1.0d, source.cols() * scale);
            double height = Math.max(1.0d, source.rows() * scale);
            Imgproc.resize(source, small, new Size(width, height), 0.0d, 0.0d, Imgproc.INTER_AREA);
            Imgproc.cvtColor(small, gray, Imgproc.COLOR_BGR2GRAY);
            int total = (int) gray.total();
            byte[] grayBytes = new byte[total];
            gray.get(0, 0, grayBytes);
            int[] histogram = new int[256];
            int cumulative = 0;
            for (int i = 0; i < total; i++) {
                histogram[grayBytes[i] & 0xff]++;
            }
            // Gray level at which 90% of the pixels are reached
            int whiteLevel = 0;
            while (true) {
                if (whiteLevel >= 256) {
                    whiteLevel = 255;
                    break;
                }
                cumulative += histogram[whiteLevel];
                if (cumulative >= total * 0.9d) {
                    break;
                }
                whiteLevel++;
            }
            // Backgrounds darker than this floor are raised to it before dividing, which keeps
            // dark regions from being blown up. With whiteLevel 200, the floor is 160.
            int minBackground = Math.max(32, (int) (whiteLevel * 0.8d));
            byte[] colorBytes = new byte[(((int) small.total()) * 3)];
            small.get(0, 0, colorBytes);
            int neutralCount = 0;
            double[] channelSums = new double[3];
            // Sum the colours of bright, nearly gray pixels to estimate the white balance
            for (int pixelIndex = 0; pixelIndex < total; pixelIndex++) {
                int[] pixel = new int[3];
                for (int channel = 0; channel < 3; channel++) {
                    pixel[channel] = colorBytes[(pixelIndex * 3) + channel] & 0xff;
                }
                // Only pixels at least 90% of the white level, whose channel spread is at most 15%
                // of their largest channel, count as neutral paper. For example, (200, 210, 220)
                // has a spread of 20, which is within 33, so it counts.
                if (((double) (grayBytes[pixelIndex] & 0xff)) >= ((double) whiteLevel) * 0.9d) {
                    int maxValue = ArraysKt.maxOrThrow(pixel);
                    int minValue = pixel[0];
                    for (int channel = 1; channel < 3; channel++) {
                        if (minValue > pixel[channel]) {
                            minValue = pixel[channel];
                        }
                    }
                    if (maxValue - minValue <= maxValue * 0.15d) {
                        for (int channel = 0; channel < 3; channel++) {
                            channelSums[channel] = channelSums[channel] + ((double) pixel[channel]);
                        }
                        neutralCount++;
                    }
                }
            }
            double[] gains = new double[3];
            for (int channel = 0; channel < 3; channel++) {
                gains[channel] = 1.0d;
            }
            // Gains stay at 1 unless neutral pixels exceed 5% of the image. Each gain is the mean
            // of the three channel sums divided by that channel's sum, limited to [0.9, 1.1]. Sums
            // in the ratio 90:100:110 give 1.1, 1.0 and about 0.909.
            if (((double) neutralCount) > ((double) total) * 0.05d) {
                double sum = 0.0d;
                int count = 0;
                for (int channel = 0; channel < 3; channel++) {
                    sum += channelSums[channel];
                    count++;
                }
                double average = count == 0 ? Double.NaN : sum / ((double) count);
                for (int channel = 0; channel < 3; channel++) {
                    gains[channel] = RangesKt.coerceIn(average / Math.max(1.0d, channelSums[channel]), 0.9d, 1.1d);
                }
            }
            Imgproc.morphologyEx(gray, background, Imgproc.MORPH_CLOSE, structuringElement);
            int backgroundTotal = (int) background.total();
            byte[] backgroundBytes = new byte[backgroundTotal];
            background.get(0, 0, backgroundBytes);
            int[] backgroundHistogram = new int[256];
            for (int i = 0; i < backgroundTotal; i++) {
                backgroundHistogram[backgroundBytes[i] & 0xff]++;
            }
            // Largest pixel count within any five-level band of the background histogram
            int peak = 0;
            // Windows are centred from 2 to 253, so the five-level sum never leaves the 0 to 255
            // range.
            for (int center = 2; center <= 253; center++) {
                int bandSum = 0;
                for (int level = center - 2; level <= center + 2; level++) {
                    bandSum += backgroundHistogram[level];
                }
                if (peak < bandSum) {
                    peak = bandSum;
                }
            }
            double saturationSum = 0.0d;
            for (int pixelIndex = 0; pixelIndex < total; pixelIndex++) {
                int blue = colorBytes[pixelIndex * 3] & 0xff;
                int green = colorBytes[(pixelIndex * 3) + 1] & 0xff;
                int red = colorBytes[(pixelIndex * 3) + 2] & 0xff;
                // Adds each pixel's saturation, (max - min) / max, with max floored at 1, so black
                // pixels add 0 instead of dividing by zero.
                saturationSum = ((double) (Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)))) / Math.max(1, Math.max(red, Math.max(green, blue))) + saturationSum;
            }
            // Uneven, mostly gray backgrounds are divided by a blurred colour background instead
            if (peak < backgroundTotal * 0.4d && saturationSum / ((double) total) < 0.4d) {
                useShading = true;
            }
            if (useShading) {
                // The lower floor lets the per-channel division brighten darker shaded areas as
                // well.
                minBackground = Math.max(24, (int) (whiteLevel * 0.3d));
                Imgproc.morphologyEx(small, colorBackground, Imgproc.MORPH_CLOSE, structuringElement);
                Imgproc.GaussianBlur(colorBackground, colorBackground, new Size(0.0d, 0.0d), 2.0d);
                // The small backgrounds are blurred and resized back to full size with linear
                // interpolation (1), so that the division follows the lighting smoothly and
                // without blocks.
                Imgproc.resize(colorBackground, colorBackgroundFull, source.size(), 0.0d, 0.0d, Imgproc.INTER_LINEAR);
            }
            Imgproc.GaussianBlur(background, background, new Size(0.0d, 0.0d), 2.0d);
            Imgproc.resize(background, backgroundFull, source.size(), 0.0d, 0.0d, Imgproc.INTER_LINEAR);
            target.create(source.rows(), source.cols(), CvType.CV_8UC3);
            byte[] rowBytes = new byte[(source.cols() * 3)];
            byte[] backgroundRow = new byte[source.cols()];
            byte[] colorBackgroundRow = new byte[(source.cols() * 3)];
            int rows = source.rows();
            int row = 0;
            while (row < rows) {
                source.get(row, 0, rowBytes);
                backgroundFull.get(row, 0, backgroundRow);
                if (useShading) {
                    colorBackgroundFull.get(row, 0, colorBackgroundRow);
                }
                int cols = source.cols();
                for (int col = 0; col < cols; col++) {
                    if (useShading) {
                        for (int channel = 0; channel < 3; channel++) {
                            int index = (col * 3) + channel;
                            int value = rowBytes[index] & 0xff;
                            int backgroundValue = colorBackgroundRow[index] & 0xff;
                            if (backgroundValue < minBackground) {
                                backgroundValue = minBackground;
                            }
                            // Each channel becomes (value / background) raised to 1.12, times 245.
                            // For example, 120 over 240 gives 0.5 to the power 1.12, about 0.46,
                            // which becomes 112, so paper maps to at most 245.
                            rowBytes[index] = (byte) (int) (Math.pow(RangesKt.coerceIn(((double) value) / backgroundValue, 0.0d, 1.0d), 1.12d) * 245.0d);
                        }
                    } else {
                        int index = col * 3;
                        double blue = ((double) (rowBytes[index] & 0xff)) * gains[0];
                        int greenIndex = index + 1;
                        double green = ((double) (rowBytes[greenIndex] & 0xff)) * gains[1];
                        int redIndex = index + 2;
                        double red = ((double) (rowBytes[redIndex] & 0xff)) * gains[2];
                        int backgroundValue = backgroundRow[col] & 0xff;
                        if (backgroundValue < minBackground) {
                            backgroundValue = minBackground;
                        }
                        double luminance = (red * 0.299d) + ((green * 0.587d) + (blue * 0.114d));
                        // The luminance ratio goes through the same curve, and the factor rescales
                        // all channels together to keep hue, but is capped so the brightest
                        // channel reaches at most 250. Luminance 200 on background 220 gives about
                        // 220, a factor of about 1.10.
                        double factor = Math.min((Math.pow(RangesKt.coerceIn(luminance / backgroundValue, 0.0d, 1.0d), 1.12d) * 245.0d) / Math.max(1.0d, luminance), 250.0d / Math.max(1.0d, Math.max(red, Math.max(green, blue))));
                        rowBytes[index] = (byte) RangesKt.coerceAtMost((int) (blue * factor), 255);
                        rowBytes[greenIndex] = (byte) RangesKt.coerceAtMost((int) (green * factor), 255);
                        rowBytes[redIndex] = (byte) RangesKt.coerceAtMost((int) (red * factor), 255);
                    }
                }
                target.put(row, 0, rowBytes);
                row++;
            }
            // The block size is odd, at least 15, and 3.5% of the full-size short side. Method 1
            // is the Gaussian-weighted mean, and a pixel becomes white when it is brighter than
            // that mean minus 12. Code 8 then expands the result back to three channels.
            if (adaptiveThreshold) {
                Imgproc.cvtColor(target, gray, Imgproc.COLOR_BGR2GRAY);
                Imgproc.adaptiveThreshold(gray, gray, 255.0d, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, Math.max(15, (int) (Math.min(source.cols(), source.rows()) * 0.035d) | 1), 12.0d);
                Imgproc.cvtColor(gray, target, Imgproc.COLOR_GRAY2BGR);
            }
            // Releases happen on success and again in the catch before rethrowing. target is never
            // released here.
            for (Mat mat : CollectionsKt.listOf(new Mat[]{small, background, backgroundFull, colorBackground, colorBackgroundFull, gray, structuringElement})) {
                mat.release();
            }
        } catch (Throwable th) {
            for (Mat mat : CollectionsKt.listOf(new Mat[]{small, background, backgroundFull, colorBackground, colorBackgroundFull, gray, structuringElement})) {
                mat.release();
            }
            throw th;
        }
    }

    private final double distance(Point first, Point second) {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }

    /**
     * Flattens the ordered points to x0, y0, x1, y1 and so on, which is the layout cropDocument
     * reads.
     */
    private final List<Double> orderCorners(Point[] points) {
        Point[] ordered = orderCornersAsPoints(points);
        return CollectionsKt.listOf(new Double[]{ordered[0].x, ordered[0].y, ordered[1].x, ordered[1].y, ordered[2].x, ordered[2].y, ordered[3].x, ordered[3].y});
    }

    /**
     * Expects four points. The first and last points after sorting with PointAxisComparator(2) are
     * taken as top-left and bottom-right. The other two are split by x - y, the larger being
     * top-right and the smaller bottom-left.
     */
    private final Point[] orderCornersAsPoints(Point[] points) {
        Point topRight;
        Point bottomLeft;
        List<Point> sorted = ArraysKt.sortedWith(points, new PointAxisComparator(2));
        Point topLeft = CollectionsKt.first(sorted);
        Point bottomRight = CollectionsKt.last(sorted);
        ArrayList<Point> remaining = new ArrayList<>();
        for (Point candidate : points) {
            // Compares by identity, so a point equal in value but a distinct object to a chosen
            // corner still stays in the list.
            if (candidate != topLeft && candidate != bottomRight) {
                remaining.add(candidate);
            }
        }
        // The remaining point with the largest x - y lies top right
        Iterator<Point> it = remaining.iterator();
        if (!it.hasNext()) {
            topRight = null;
        } else {
            topRight = it.next();
            if (it.hasNext()) {
                double best = topRight.x - topRight.y;
                do {
                    Point next = it.next();
                    double value = next.x - next.y;
                    // Ties keep the earlier point. For remaining points (400, 10) and (5, 300),
                    // the values 390 and -295 make the first one top-right.
                    if (Double.compare(best, value) < 0) {
                        topRight = next;
                        best = value;
                    }
                } while (it.hasNext());
            }
        }
        // Only reached when remaining is empty, in which case get(0) throws instead of returning a
        // corner.
        if (topRight == null) {
            topRight = remaining.get(0);
        }
        // The remaining point with the smallest x - y lies bottom left
        Iterator<Point> it2 = remaining.iterator();
        if (!it2.hasNext()) {
            bottomLeft = null;
        } else {
            bottomLeft = it2.next();
            if (it2.hasNext()) {
                double best = bottomLeft.x - bottomLeft.y;
                do {
                    Point next = it2.next();
                    double value = next.x - next.y;
                    if (Double.compare(best, value) > 0) {
                        bottomLeft = next;
                        best = value;
                    }
                } while (it2.hasNext());
            }
        }
        if (bottomLeft == null) {
            bottomLeft = CollectionsKt.last(remaining);
        }
        // Returned in the top-left, top-right, bottom-right, bottom-left order that cropDocument's
        // sourceQuad pairs with its target rectangle.
        return new Point[]{topLeft, topRight, bottomRight, bottomLeft};
    }
}
