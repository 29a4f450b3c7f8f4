/*
 * Finds a document quadrilateral from a per-pixel score map over an image. detectQuad thresholds
 * the map into a mask, then rejects the result if the mask covers too little or too much of the
 * image, or if the masked pixels are dark or strongly coloured. It keeps the largest outer contour
 * and requires it to nearly fill its convex hull. It then simplifies the hull to exactly four
 * corners and orders them. Every rejection returns null, and every native Mat it creates is
 * released in finally blocks on all paths.
 */
package app.valvono;

import util.QuadValidator;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public final class QuadDetector {
    public final ModelAssetLoader encoderLoader;
    public final ModelAssetLoader decoderLoader;

    public QuadDetector(ModelAssetLoader encoderLoader, ModelAssetLoader decoderLoader) {
        this.encoderLoader = encoderLoader;
        this.decoderLoader = decoderLoader;
    }

    /**
     * FloatBuffer.wrap shares the array rather than copying it; the values must be laid out in the
     * order the shape describes.
     */
    public static final OnnxTensor createTensor(OrtEnvironment env, float[] nchw, long[] shape) throws OrtException {
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(nchw), shape);
    }

    public static Point[] detectQuad(Mat input, float[][] binaryMap) {
        // The map must have exactly one row per image row and one entry per image column; any
        // mismatch returns null before any Mat is allocated.
        if (binaryMap.length != input.rows()) return null;
        for (float[] row : binaryMap) {
            if (row.length != input.cols()) return null;
        }

        Mat mask = new Mat(input.rows(), input.cols(), CvType.CV_8UC1);
        Mat hierarchy =new Mat();
        List<MatOfPoint> contours = new ArrayList<>();

        try {
            // Convert binary map to OpenCV mask
            for (int y = 0; y < binaryMap.length; y++) {
                byte[] maskRow = new byte[input.cols()];
                for (int x = 0; x < maskRow.length; x++) {
                    // A positive score becomes 255, and zero or a negative score becomes 0.
                    maskRow[x] = (byte) (binaryMap[y][x] > 0f ? 255 : 0);
                }
                mask.put(y, 0, maskRow);
            }

            // The mask must cover 30-85% of the image
            double covP = (double)Core.countNonZero(mask) / input.total();
        // The coverage is the masked fraction of all pixels. For example, 150000 of 640×480 =
        // 307200 pixels gives about 0.49, which passes; below 0.3 or above 0.85 returns null.
        if (!(0.3 <= covP ? covP <= 0.85 : false)) return null;

            // Scalar always holds four values; only the image's own channels count.
            double[] dc = Arrays.copyOf(Core.mean(input, mask).val, input.channels());
            // These are the per-channel means of the masked pixels only, one entry per image
            // channel.
            List<Double> channels =
                    ArraysKt.asList(dc);
            // For example, channel means (120, 110, 100) average 110 and pass this check.
            if (CollectionsKt.averageOfDouble(channels) < 100.0)
                return null; // average of the channel means is below 100
            // This guards the min/max scan below, which starts from the first element.
            if (channels.isEmpty()) throw new NoSuchElementException();
            double mx = channels.get(0);
            double mn = channels.get(0);
            for (double value : channels) {
                mx = Math.max(mx, value);
                mn = Math.min(mn, value);
            }
            // For example, means (200, 180, 100) average 160 and pass the brightness check, but
            // they span 100 and are rejected here.
            if (mx - mn > 90.0) return null; // channel means spread more than 90 apart

            // Find contours from the mask
            Imgproc.findContours(mask, contours, hierarchy,
                     Imgproc.RETR_EXTERNAL
            , Imgproc.CHAIN_APPROX_SIMPLE);

            if (contours.isEmpty()) return null;

            // Only outer contours were kept (RETR_EXTERNAL). The one enclosing the largest area is
            // chosen, and the rest are only released.
            var lc = contours.stream()
                        .max((a, b) -> Double.compare(Imgproc.contourArea(a), Imgproc.contourArea(b)))
                        .orElse(null);

            if (lc == null) return null;

            MatOfInt hull = new MatOfInt();
            MatOfPoint2f hullPoints = new MatOfPoint2f();
            MatOfPoint2f approx = new MatOfPoint2f();
            try {
                // convexHull fills hull with indices into the contour's points, not with the
                // points themselves.
                Imgproc.convexHull(lc, hull);

                Point[] contourArray = lc.toArray();
                // The indices are mapped back to contour points in hull order, so hullPoints
                // traces the hull outline.
                Point[] hullSorted = Arrays.stream(hull.toArray())
                        .mapToObj(idx -> contourArray[idx])
                        .toArray(Point[]::new);

                hullPoints.fromArray(hullSorted);

                // This is a solidity test: contour area over hull area. For example, 9000/10000 =
                // 0.9 passes and 8500/10000 fails. The max with 1.0 keeps a zero or tiny hull area
                // from blowing up the ratio.
                if (Imgproc.contourArea(lc)
                        / Math.max(1.0, Imgproc.contourArea(hullPoints)) < 0.9) return null;

                double peri = Imgproc.arcLength(hullPoints, true);

                // The tolerance is 2% of the closed hull perimeter; a perimeter of 2000 px allows
                // points to be dropped within 40 px of the simplified outline.
                Imgproc.approxPolyDP(hullPoints, approx, 0.02 * peri, true);
                Point[] approxPts = approx.toArray();

                // Only an outline that reduces to exactly four vertices is accepted.
                if (approxPts.length != 4) return null;

                // Sort the corners by angle around their centroid
                double cx = CollectionsKt.averageOfDouble(Arrays.stream(approxPts)
                        .map(p -> p.x).collect(Collectors.toList()));
                // The centroid is the plain mean of the four vertices, used as the centre for the
                // angle sort.
                double cy = CollectionsKt.averageOfDouble(Arrays.stream(approxPts)
                        .map(p -> p.y).collect(Collectors.toList()));
                // sortedWith returns a new list in rising atan2 angle around the centroid.
                List<Point> sorted = ArraysKt.sortedWith(approxPts,
                        new AngleComparator(cy, cx));

                // Start from the corner with the smallest x + y
                if (sorted.isEmpty()) throw new NoSuchElementException();
                // The corner with the smallest x + y, the one nearest the top-left in image
                // coordinates, becomes the start. Because the comparison is strict, the first of
                // any tied corners in angle order wins.
                int bestIdx = 0;
                double bestSum = sorted.get(0).x + sorted.get(0).y;
                for (int i = 1; i < sorted.size(); i++) {
                    double sum = sorted.get(i).x + sorted.get(i).y;
                    if (Double.compare(bestSum, sum) > 0) {
                        bestSum = sum;
                        bestIdx = i;
                    }
                }

                Point[] quad = new Point[4];
                for (int i = 0; i < 4; i++) {
                    // This rotates the angle-sorted list so the start corner comes first while
                    // keeping the winding; with bestIdx 2 the order is 2, 3, 0, 1.
                    quad[i] = sorted.get((bestIdx + i) % 4);
                }

                // The validator receives the image width (cols) before its height (rows).
                if (!QuadValidator.isValidQuad(quad, input.cols(), input.rows())) return null;

                // Accept at most one corner within 1.5% of the image border
                int offFrame = 0;
                for (Point p : quad) {
                    // The margin is 1.5% of each dimension; with 1000 rows a corner counts if y <
                    // 15 or y > 985. A corner near two borders still counts once.
                    boolean atTop = p.y < input.rows() * 0.015;
                    boolean atBot = p.y > input.rows() * 0.985;
                    boolean atLeft = p.x < input.cols() * 0.015;
                    boolean atRight = p.x > input.cols() * 0.985;
                    if (atTop || atBot || atLeft || atRight) offFrame++;
                }
                // One corner near the border is tolerated; two or more return null.
                if (offFrame > 1) return null;

                return quad;
            } finally {
                // These run on every exit from the inner block, including the early null returns,
                // so the native memory of the hull and approximation Mats is freed.
                hull.release();
                hullPoints.release();
                approx.release();
            }
        } finally {
            mask.release();
            hierarchy.release();
            // Each contour is its own native Mat and is released individually, along with the mask
            // and hierarchy.
            for (MatOfPoint c : contours) {
                c.release();
            }
        }
    }
}
