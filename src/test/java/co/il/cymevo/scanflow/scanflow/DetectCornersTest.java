/*
 * Checks detectDocumentCorners end to end: each test draws a light page quad (225) on a dark (40)
 * 800x600 JPEG, sends its path through the channel and compares the answer with the drawn corners.
 * The answer must be width and height followed by four x,y pairs in the order the page was drawn.
 */
package co.il.cymevo.scanflow.scanflow;

import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.call;
import static co.il.cymevo.scanflow.scanflow.ChannelTestSupport.photo;
import static org.junit.Assert.assertEquals;

import co.il.cymevo.scanflow.scanflow.ChannelTestSupport.Answer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

/** detectDocumentCorners through MainActivity's channel, with the app's models. */
@RunWith(RobolectricTestRunner.class)
public class DetectCornersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = ChannelTestSupport.start();
    }

    private List<?> detect(double[] page) {
        // page holds x,y pairs, so eight numbers give four points and an empty array gives no page
        // at all.
        Point[] quad = new Point[page.length / 2];
        for (int i = 0; i < quad.length; i++) {
            quad[i] = new Point(page[2 * i], page[2 * i + 1]);
        }
        String path = photo(folder.getRoot().getPath() + "/photo.jpg", 800, 600, 40, 225, quad);
        return (List<?>) call(activity, "detectDocumentCorners", "inputPath", path).value;
    }

    private static void assertCorners(double[] page, List<?> answer) {
        assertEquals(10, answer.size());
        assertEquals(800.0, answer.get(0));
        assertEquals(600.0, answer.get(1));
        for (int i = 0; i < 8; i++) {
            // A delta of 12 pixels per value allows for corners found a little off the drawn ones.
            assertEquals("value " + i + " of " + answer, page[i], (Double) answer.get(i + 2), 12);
        }
    }

    @Test
    public void detectDocumentCornersFindsALargePage() {
        double[] page = {150, 100, 650, 120, 640, 500, 160, 480};
        assertCorners(page, detect(page));
    }

    @Test
    public void theCornerModelFindsASmallerPage() {
        double[] page = {300, 200, 520, 210, 515, 380, 305, 375};
        assertCorners(page, detect(page));
    }

    @Test
    public void aPhotoWithNoPageAnswersAnEmptyList() {
        // With no quad the photo is plain background, and the answer is an empty list rather than
        // an error.
        assertEquals(Arrays.asList(), detect(new double[0]));
    }

    @Test
    public void aBlankInputPathIsInvalid() {
        Answer answer = call(activity, "detectDocumentCorners", "inputPath", "");
        assertEquals("invalid_args", answer.code);
    }
}
