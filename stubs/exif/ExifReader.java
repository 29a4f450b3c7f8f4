/*
 * Stand-in for an EXIF reading library: reads a file's tags through Android's own
 * android.media.ExifInterface, which decodes each value itself.
 */
package exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.nio.ByteOrder;

public final class ExifReader {
    /**
     * ExifInterface hands values over already decoded, so this order is only passed back to
     * ExifTag.
     */
    public final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    private final ExifInterface exif;

    public ExifReader(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    /** Null when the file has no such tag. */
    public ExifTag getAttribute(String name) {
        String value = exif.getAttribute(name);
        return value == null ? null : new ExifTag(value);
    }
}
