package app.util.streams.output;

import java.io.StringWriter;

/**
 * A character sink that keeps what is written; toString() returns it. Closing throws nothing.
 */
public class LineCaptureStream extends StringWriter {
    public LineCaptureStream(final int initialSize) {
        super(initialSize);
    }

    @Override
    public void close() {
    }
}
