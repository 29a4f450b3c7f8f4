/*
 * Stand-in for Kotlin's InputStream.readBytes under the shrunk name this code calls; hands on to
 * kotlin-stdlib.
 */
package U0;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

public final class b6 {
    private b6() {
    }

    /** All the bytes left in the stream; the stream stays open. */
    public static byte[] b(InputStream stream) {
        return ByteStreamsKt.readBytes(stream);
    }
}
