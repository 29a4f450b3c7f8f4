/*
 * Pairs an array of corner points with a float confidence, and gives the pair value-style
 * equality, hashing and text form.
 */
package app.valvono;

import java.util.Arrays;
import java.util.Objects;

import org.opencv.core.Point;

public final class Prediction {
    public final Point[] corners;
    public final float confidence;

    public Prediction(Point[] corners, float confidence) {
        this.corners = corners;
        this.confidence = confidence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Prediction)) {
            return false;
        }
        Prediction other = (Prediction) o;
        // Objects.equals on arrays compares references, so two predictions whose arrays hold equal
        // points but are separate arrays are not equal.
        if (!Objects.equals(corners, other.corners)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
        return Float.compare(confidence, other.confidence) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the content hash of the array, plus the confidence hash.
        int hash = Arrays.hashCode(corners) * 31;
        return Float.hashCode(confidence) + hash;
    }

    @Override
    public final String toString() {
        return "Prediction(corners=" + Arrays.toString(corners) + ", confidence=" + confidence + ")";
    }
}
