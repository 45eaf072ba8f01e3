/*
 * Copies bytes from an input stream to an output stream through a byte buffer and reports how many
 * were copied. The int-returning copy calls copyLarge, which supplies a 4096-byte buffer to the
 * array-based loop that does the reading and writing. None of these methods closes either stream,
 * so the caller keeps ownership of both.
 */
package app.util.streams;

import app.util.streams.output.LineCaptureStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class StreamUtils {
   public static int copyStream(final InputStream input, final OutputStream output) throws IOException {
       final long count = copyLarge(input, output);
       // A count too large for an int, such as a 3 GiB stream, makes this return -1 even though
       // every byte has already been written to the output.
       if (count > Integer.MAX_VALUE) {
           return -1;
       }
       return (int)count;
   }

   public static long copyStream(final InputStream inputStream, final OutputStream outputStream, final int buffer) throws IOException {
       return copyStream(inputStream, outputStream, new byte[buffer]);
   }

   public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
       return copyStream(input, output, 4096);
   }

   public static long copyStream(final InputStream inputStream, final OutputStream outputStream, final byte[] buffer) throws IOException {
       long count = 0L;
       int n = 0;
       // read returns -1 only at end of stream, and a short read of n bytes writes just the first
       // n bytes of the buffer, so leftover bytes from an earlier, longer read are never written
       // again.
       while (-1 != (n = inputStream.read(buffer))) {
           outputStream.write(buffer, 0, n);
           count += n;
       }
       return count;
   }

   public static void writeBytes(final byte[] bytes, final OutputStream outputStream) throws IOException {
       if (bytes != null) {
           outputStream.write(bytes);
       }
   }

   static {
       try (LineCaptureStream captureStream = new LineCaptureStream(4)) {
           try (PrintWriter printWriter = new PrintWriter(captureStream)) {
               printWriter.println();
               captureStream.toString();
           }
       }
   }
}
