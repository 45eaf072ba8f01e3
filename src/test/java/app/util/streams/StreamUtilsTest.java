/*
 * Checks StreamUtils' copying and writing with 10000 seeded random bytes, comparing returned
 * counts and the bytes collected in a ByteArrayOutputStream.
 */
package app.util.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

public class StreamUtilsTest {
    private final byte[] data = new byte[10000]; // longer than the 4096-byte buffer

    {
        // A fixed seed gives the same bytes every run, so a failure repeats.
        new Random(7).nextBytes(data);
    }

    @Test
    public void copyStreamAndCopyLargeCopyEveryByte() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(data.length, StreamUtils.copyStream(new ByteArrayInputStream(data), out));
        assertEquals(data.length, StreamUtils.copyLarge(new ByteArrayInputStream(data), out));
        // Both copies append to one stream: bytes 0 to 9999 come from copyStream and bytes 10000
        // to 19999 from copyLarge.
        assertArrayEquals(data, Arrays.copyOf(out.toByteArray(), data.length));
        assertArrayEquals(data, Arrays.copyOfRange(out.toByteArray(), data.length, 2 * data.length));
    }

    @Test
    public void writeBytesWritesTheArrayAndNothingForNull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.writeBytes(data, out);
        // The null write must add nothing, so out holds exactly one copy.
        StreamUtils.writeBytes(null, out);
        assertArrayEquals(data, out.toByteArray());
    }
}
