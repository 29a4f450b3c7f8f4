/*
 * Stand-in for an EXIF reading library's tag: one value as ExifInterface decoded it.
 */
package exif;

import java.nio.ByteOrder;

public final class ExifTag {
    public final String value;

    public ExifTag(String value) {
        this.value = value;
    }

    /** Throws NumberFormatException when the value is not a whole number. */
    public int getIntValue(ByteOrder byteOrder) {
        return Integer.parseInt(value.trim());
    }
}
