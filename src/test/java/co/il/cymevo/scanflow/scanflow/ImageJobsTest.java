/*
 * Sends createThumbnail, enhanceDocument, cropDocument and cornersFromMask through MainActivity's
 * channel and checks the files or lists they answer with. Each test starts a fresh activity and
 * draws a page of gray 150 on a dark photo. Outputs are read back with OpenCV and judged by size,
 * channel count and sampled pixel values. Wrong input is judged by the error code and message each
 * job gives.
 */
package co.il.cymevo.scanflow.scanflow;

import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.call;
import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.photo;
import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.read;
import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.setOrientation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.il.cymevo.scanflow.scanflow.ChannelTestSupport.Answer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The image jobs through MainActivity's channel, as the UI sends them. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private String page;
    /**
     * The drawn page's corners as x,y pairs, clockwise from top-left, matching the rectangle drawn
     * in setUp.
     */
    private final List<Double> pageCorners = Arrays.asList(50.0, 40.0, 350.0, 40.0, 350.0, 240.0, 50.0, 240.0);

    @Before
    public void setUp() {
        activity = ChannelTestSupport.start();
        // A light page on a dark 400x300 photo, 300x200 from (50, 40).
        page = photo(file("page.jpg"), 400, 300, 50, 150,
                new Point(50, 40), new Point(350, 40), new Point(350, 240), new Point(50, 240));
    }

    private String file(String name) {
        return folder.getRoot().getPath() + "/" + name;
    }

    @Test
    public void createThumbnailWritesACopyOfTheGivenWidth() {
        String out = file("thumb.jpg");
        Answer answer = call(activity, "createThumbnail", "inputPath", page, "outputPath", out);
        assertEquals(out, answer.value);
        // Without width the thumbnail is 320 wide and keeps the aspect: 400x300 scales to 320x240,
        // and width 100 gives 100x75.
        assertEquals(320, read(out).cols());
        assertEquals(240, read(out).rows());

        call(activity, "createThumbnail", "inputPath", page, "outputPath", out, "width", 100);
        assertEquals(100, read(out).cols());
        assertEquals(75, read(out).rows());
    }

    @Test
    public void everyImageJobReadsThePhotoUprightByItsExifOrientation() throws Exception {
        // Left half blue, right half red; Orientation 6 turns it clockwise, so blue comes on top.
        Mat mat = new Mat(100, 200, CvType.CV_8UC3, new Scalar(0, 0, 255));
        // Thickness -1 fills the rectangle; OpenCV scalars are BGR, so (255, 0, 0) is blue and (0,
        // 0, 255) is red.
        Imgproc.rectangle(mat, new Point(0, 0), new Point(99, 99), new Scalar(255, 0, 0), -1);
        String turned = file("turned.jpg");
        Imgcodecs.imwrite(turned, mat);
        setOrientation(turned, 6);

        String thumb = file("thumb.jpg");
        call(activity, "createThumbnail", "inputPath", turned, "outputPath", thumb, "width", 50);
        Mat upright = read(thumb);
        // Orientation 6 swaps the sides, so the 200x100 image reads as 100x200 and a 50-wide
        // thumbnail is 100 rows tall.
        assertEquals(100, upright.rows());
        // Row 10 lies in the top half, which must be blue (channel 0), and row 90 in the bottom
        // half, which must be red (channel 2).
        assertTrue(upright.get(10, 25)[0] > 200);
        assertTrue(upright.get(90, 25)[2] > 200);

        String gray = file("gray.jpg");
        call(activity, "enhanceDocument", "inputPath", turned, "outputPath", gray);
        // enhanceDocument also sees the upright 100x200 image, so its output has 200 rows.
        assertEquals(200, read(gray).rows());

        String crop = file("crop.jpg");
        call(activity, "cropDocument", "inputPath", turned, "outputPath", crop,
                "corners", Arrays.asList(0, 0, 100, 0, 100, 200, 0, 200));
        // The corners are given in upright coordinates and cover the whole 100x200 image, so the
        // crop is 200 rows too.
        assertEquals(200, read(crop).rows());
    }

    @Test
    public void enhanceDocumentWritesAGrayCopy() {
        String out = file("gray.png");
        Answer answer = call(activity, "enhanceDocument", "inputPath", page, "outputPath", out);
        assertEquals(out, answer.value);
        Mat gray = read(out);
        // A PNG output keeps the single gray channel, and the width stays the photo's 400.
        assertEquals(1, gray.channels());
        assertEquals(400, gray.cols());
    }

    @Test
    public void cropDocumentWarpsTheQuadToAFlatPage() {
        String out = file("crop.png");
        Answer answer = call(activity, "cropDocument", "inputPath", page, "outputPath", out, "corners", pageCorners);
        assertEquals(out, answer.value);
        Mat cropped = read(out);
        // The flat page takes the quad's edge lengths, 300 by 200, and its centre keeps the page's
        // gray of 150.
        assertEquals(300, cropped.cols());
        assertEquals(200, cropped.rows());
        assertEquals(150, cropped.get(100, 150)[0], 3);
    }

    @Test
    public void cropDocumentAppliesBrightnessRotationAndEachMode() {
        String out = file("crop.png");
        // The centre's 150 plus the 48 that brightness 1.0 adds gives the 198 expected, within 3.
        call(activity, "cropDocument", "inputPath", page, "outputPath", out, "corners", pageCorners, "brightness", 1.0);
        // Brightness 1 adds 48.
        assertEquals(198, read(out).get(100, 150)[0], 3);

        call(activity, "cropDocument", "inputPath", page, "outputPath", out, "corners", pageCorners, "rotationDegrees", 45);
        // The turned page leaves its canvas corners white.
        assertEquals(255, read(out).get(0, 0)[0], 3);

        // A dark word on a light 400x300 sheet, so the black-and-white mode has both ink and paper
        // to separate.
        Mat mat = new Mat(300, 400, CvType.CV_8UC3, new Scalar(235, 235, 235));
        Imgproc.putText(mat, "TEXT", new Point(80, 180), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(30, 30, 30), 8);
        String text = file("text.png");
        Imgcodecs.imwrite(text, mat);
        List<Double> whole = Arrays.asList(0.0, 0.0, 399.0, 0.0, 399.0, 299.0, 0.0, 299.0);
        call(activity, "cropDocument", "inputPath", text, "outputPath", out, "corners", whole, "mode", "blackAndWhite");
        Mat bw = read(out);
        Mat mid = new Mat();
        // mid marks pixels whose channels all lie between 1 and 254; a black-and-white output must
        // have none.
        Core.inRange(bw, new Scalar(1, 1, 1), new Scalar(254, 254, 254), mid);
        assertEquals(0, Core.countNonZero(mid));
        Mat dark = new Mat();
        Core.inRange(bw, new Scalar(0, 0, 0), new Scalar(0, 0, 0), dark);
        // More than 1000 pure black pixels show that the text survived as ink.
        assertTrue(Core.countNonZero(dark) > 1000);

        // Each of the other modes must still write a three-channel image to outputPath and answer
        // with that path.
        for (String mode : new String[]{"photograph", "enhancedColor", "automatic", "originalColor"}) {
            Answer answer = call(activity, "cropDocument", "inputPath", text, "outputPath", out, "corners", whole, "mode", mode);
            assertEquals(mode, out, answer.value);
            assertEquals(mode, 3, read(out).channels());
        }
    }

    @Test
    public void cropDocumentAcceptsCornersOnTheEdgeAndRefusesCrossingOnes() {
        String out = file("crop.png");
        // Corners at 400 and 300, on the photo's far edge, are still accepted.
        Answer edge = call(activity, "cropDocument", "inputPath", page, "outputPath", out,
                "corners", Arrays.asList(0, 0, 400, 0, 400, 300, 0, 300));
        assertEquals(out, edge.value);

        // Taken top-left, bottom-right, top-right, bottom-left, these corners make two edges
        // cross.
        Answer crossing = call(activity, "cropDocument", "inputPath", page, "outputPath", out,
                "corners", Arrays.asList(50, 40, 350, 240, 350, 40, 50, 240));
        assertEquals("opencv_error", crossing.code);
        assertEquals("Select four non-crossing document corners before applying the crop.", crossing.message);
    }

    @Test
    public void cornersFromMaskAnswersThePageCornersInImagePixels() {
        // A 100x80 mask with a page from (20, 10) to (79, 69), for a 1000x800 photo.
        Mat mask = new Mat(80, 100, CvType.CV_8UC1, new Scalar(0));
        Imgproc.rectangle(mask, new Point(20, 10), new Point(79, 69), new Scalar(255), -1);
        // The mask goes as raw bytes, one per pixel, row by row: 100 x 80 = 8000 bytes.
        byte[] bytes = new byte[100 * 80];
        mask.get(0, 0, bytes);
        Answer answer = call(activity, "cornersFromMask", "mask", bytes, "maskWidth", 100, "maskHeight", 80,
                "origWidth", 1000, "origHeight", 800);
        // The photo is ten times the mask each way: (20, 10) becomes (200, 100) and the far edges
        // 79 and 69 become 790 and 690, each allowed to be off by 15.
        double[] expected = {200, 100, 790, 100, 790, 690, 200, 690};
        List<?> corners = (List<?>) answer.value;
        assertEquals(8, corners.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(expected[i], (Double) corners.get(i), 15);
        }

        // A mask with no page pixels is answered with an empty list, not an error.
        Answer empty = call(activity, "cornersFromMask", "mask", new byte[100 * 80], "maskWidth", 100, "maskHeight", 80,
                "origWidth", 1000, "origHeight", 800);
        assertEquals(Arrays.asList(), empty.value);
    }

    @Test
    public void wrongInputGetsTheCodesTheJobsGive() {
        String out = file("out.png");
        // A blank inputPath, a missing outputPath, seven corner values instead of eight and the
        // given mask sizes all get invalid_args.
        assertEquals("invalid_args", call(activity, "createThumbnail", "inputPath", " ", "outputPath", out).code);
        assertEquals("invalid_args", call(activity, "enhanceDocument", "inputPath", page).code);
        assertEquals("invalid_args", call(activity, "cropDocument", "inputPath", page, "outputPath", out,
                "corners", Arrays.asList(1, 2, 3, 4, 5, 6, 7)).code);
        assertEquals("invalid_args", call(activity, "cornersFromMask", "mask", new byte[64], "maskWidth", 8,
                "maskHeight", 8, "origWidth", 4, "origHeight", 8).code);

        String missing = file("missing.jpg");
        // A path with no file behind it passes the argument checks but fails in the image work,
        // giving opencv_failed.
        Answer thumb = call(activity, "createThumbnail", "inputPath", missing, "outputPath", out);
        assertEquals("opencv_failed", thumb.code);
        assertEquals("Thumbnail failed", thumb.message);
        assertEquals("Enhance failed", call(activity, "enhanceDocument", "inputPath", missing, "outputPath", out).message);
        Answer crop = call(activity, "cropDocument", "inputPath", missing, "outputPath", out, "corners", pageCorners);
        assertEquals("opencv_failed", crop.code);
        assertEquals("OpenCV could not crop the document", crop.message);
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // A method name the handler doesn't serve is answered not implemented rather than with an
        // error.
        assertTrue(call(activity, "rotatePage").notImplemented);
    }
}
